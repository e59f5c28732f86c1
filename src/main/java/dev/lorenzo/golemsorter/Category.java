package dev.lorenzo.golemsorter;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

/**
 * One category from the config: a chest labelled with its id takes the items in {@code items}.
 * {@code displayRaw} is the MiniMessage name as written, {@code display} the same name parsed.
 */
public record Category(
        String id,
        Component display,
        String displayRaw,
        int priority,
        String description,
        Set<Material> items) {
}
