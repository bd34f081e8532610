/*
 * Empty WXModule subclass that adds no members or behavior of its own.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import com.taobao.weex.common.WXModule;

public class BaseModule extends WXModule {

}
