/*
 * Hands out ids for packet-only entities, counting down from 2,000,000,000 and throwing once below
 * 1,500,000,000.
 */
package gg.ixleza.cosmetic.accessory;

import java.util.concurrent.atomic.AtomicInteger;

/** 虚拟实体 ID 私有空间，从高位向下分配。 */
public final class VirtualEntityIdAllocator {

    private final AtomicInteger next = new AtomicInteger(2_000_000_000);

    public int nextId() {
        int id = next.getAndDecrement();
        if (id < 1_500_000_000) {
            throw new IllegalStateException("虚拟实体 ID 空间已耗尽");
        }
        return id;
    }
}
