package com.melridor.run.second;

/**
 * 功能開關管理
 */
public final class FeatureFlags {
    /** Debug 模式開關 */
    public static final boolean DEBUG_MODE = false;
}
