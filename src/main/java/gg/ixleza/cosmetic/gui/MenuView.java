package gg.ixleza.cosmetic.gui;

/** Primary surface currently rendered by the chest menu. */
public enum MenuView { MAIN, WEAPONS }
