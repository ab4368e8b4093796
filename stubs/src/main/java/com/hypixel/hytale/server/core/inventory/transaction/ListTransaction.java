// Stand-in for the game server's API (stubs/): several transactions made as one.
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

public final class ListTransaction<T extends Transaction> implements Transaction {
    private final List<T> list;

    public ListTransaction(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
