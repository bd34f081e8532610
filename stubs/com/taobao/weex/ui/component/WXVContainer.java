// Stand-in for the Weex SDK (not served by any registry): a component that holds other components.
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

public class WXVContainer<T extends ViewGroup> {
}
