// Stand-in for the game server's API (stubs/): a damage cause asset, looked up by index in its
// asset map.
package com.hypixel.hytale.server.core.modules.entity.damage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DamageCause {
    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;

    public DamageCause(String id) {
        this.id = id;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public static final class AssetMap {
        private final List<DamageCause> assets = new CopyOnWriteArrayList<>();

        /** Adds a cause and returns its index. */
        public synchronized int register(DamageCause cause) {
            assets.add(cause);
            return assets.size() - 1;
        }

        public DamageCause getAsset(int index) {
            return index >= 0 && index < assets.size() ? assets.get(index) : null;
        }
    }
}
