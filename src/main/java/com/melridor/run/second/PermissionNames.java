/*
 * Holds one custom permission string, nested under MapsPermission, so callers reference the
 * constant instead of repeating the literal.
 */
package com.melridor.run.second;

/**
 * 權限名稱集中管理
 * 統一管理應用程式使用的自定義權限字串
 */
public final class PermissionNames {

    public static final class MapsPermission {
        public static final String MAPS_RECEIVE_PERMISSION = "com.melridor.run.second.permission.MAPS_RECEIVE";
    }
}
