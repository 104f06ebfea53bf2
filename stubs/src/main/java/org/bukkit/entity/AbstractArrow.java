// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
}
