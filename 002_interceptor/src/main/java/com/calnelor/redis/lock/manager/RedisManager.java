package com.calnelor.redis.lock.manager;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisManager {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * SET prefix_key NX EX expire: true when this call set the lock
     */
    public boolean lock(String lockPrefix, String key, long expire) {
        // setIfAbsent can return null inside a pipeline or transaction; Boolean.TRUE.equals turns
        // that into false rather than unboxing null.
        return Boolean.TRUE.equals(this.stringRedisTemplate.opsForValue()
                .setIfAbsent(lockPrefix + "_" + key, "1", expire, TimeUnit.SECONDS));
    }

    /**
     * TTL in seconds; negative when the key has no expiry or does not exist
     */
    public Long ttl(String name) {
        return this.stringRedisTemplate.getExpire(name);
    }

    /**
     * Takes the full key name, while lock builds prefix + "_" + key itself.
     */
    public void delete(String name) {
        this.stringRedisTemplate.delete(name);
    }
}
