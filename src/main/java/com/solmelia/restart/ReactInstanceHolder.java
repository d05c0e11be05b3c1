package com.solmelia.restart;

import com.facebook.react.ReactInstanceManager;

/**
 * 用于获取 ReactInstanceManager 的接口
 */
public interface ReactInstanceHolder {
    /**
     * 获取 ReactInstanceManager 实例
     * @return ReactInstanceManager
     */
    ReactInstanceManager getReactInstanceManager();
}
