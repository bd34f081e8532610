// Stand-in for the Weex SDK (not served by any registry): what the page declares for one component.
package com.taobao.weex.ui.action;

import java.util.HashMap;
import java.util.Map;

public class BasicComponentData {

    public final String mRef;
    public final String mComponentType;
    private final Map<String, Object> mAttributes = new HashMap<>();

    public BasicComponentData(String ref, String componentType, Map<String, Object> attributes) {
        mRef = ref;
        mComponentType = componentType;
        if (attributes != null) {
            mAttributes.putAll(attributes);
        }
    }

    public Map<String, Object> getAttrs() {
        return mAttributes;
    }
}
