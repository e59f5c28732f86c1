// Stand-in for the Paper server (stubs/): a world of blocks in chunks, with its entities, kept in memory.
package org.bukkit;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public final class World {

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    public boolean isChunkLoaded(int cx, int cz) {
        Chunk c = chunks.get(chunkKey(cx, cz));
        return c != null && c.isLoaded();
    }

    /** The chunk, loaded first (firing ChunkLoadEvent) when it is not. */
    public Chunk getChunkAt(int cx, int cz) {
        Chunk c = chunks.computeIfAbsent(chunkKey(cx, cz), k -> new Chunk(this, cx, cz));
        if (!c.isLoaded()) {
            c.setLoaded(true);
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c));
        }
        return c;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Unloads the chunk (firing ChunkUnloadEvent); its blocks are kept, as if saved. */
    public boolean unloadChunk(int cx, int cz) {
        if (!isChunkLoaded(cx, cz)) {
            return false;
        }
        Chunk c = chunks.get(chunkKey(cx, cz));
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(c));
        c.setLoaded(false);
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return getChunkAt(x >> 4, z >> 4).blockAt(x, y, z);
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(getEntitiesByClass(Player.class));
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(e -> e.isValid() && type.isInstance(e)).map(type::cast).toList();
    }

    /** Spawns or loads an entity into this world, firing EntityAddToWorldEvent. */
    public void addEntity(Entity e) {
        entities.remove(e);
        entities.add(e);
        e.setValid(true);
        Bukkit.getPluginManager().callEvent(new EntityAddToWorldEvent(e));
    }

    /** The stand-in plays no sound. */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    @Override
    public String toString() {
        return name;
    }
}
