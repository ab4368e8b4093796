// Stand-in for the game server's API (stubs/): an entity's model, named by its asset id.
package com.hypixel.hytale.server.core.asset.type.model.config;

public final class Model {
    private final String modelAssetId;

    public Model(String modelAssetId) {
        this.modelAssetId = modelAssetId;
    }

    public String getModelAssetId() {
        return modelAssetId;
    }
}
