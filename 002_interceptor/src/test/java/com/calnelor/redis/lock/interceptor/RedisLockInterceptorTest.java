/*
 * Integration tests for @RedisLock, run against a live Redis through the Spring-managed
 * LockedService. Each test seeds or reads lt_ keys directly, calls an annotated method, then
 * checks the return or message, the key's presence or TTL, and how often the body ran.
 */
package com.calnelor.redis.lock.interceptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.redis.lock.RedisLock;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs against the Redis server on 127.0.0.1:6379; the library joins through its auto-configuration.
 */
@SpringBootTest(classes = RedisLockInterceptorTest.Config.class)
class RedisLockInterceptorTest {

    /**
     * Key the tests expect to be locked when the named key property, here missing, is absent from
     * the argument.
     */
    private static final String FALLBACK_KEY = "lt_org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint";

    @Autowired
    private LockedService service;

    @Autowired
    private StringRedisTemplate redis;

    @BeforeEach
    void clean() {
        // Removes every lt_ key, the fallback one included, so a lock left by an earlier test
        // cannot refuse this one. The static counter and hook are reset for the same reason.
        redis.delete(redis.keys("lt_*"));
        LockedService.RUNS.set(0);
        LockedService.during = () -> { };
    }

    @Test
    void guardedCallHoldsLockWithTimeoutAndReleasesIt() {
        // Runs while pay holds lt_A-1. A timeOut of 2 minutes gives at most 120 s, and the lower
        // bound of 61 rules out a lock of a minute or less.
        LockedService.during = () -> {
            assertThat(redis.getExpire("lt_A-1")).isBetween(61L, 120L);
            // A second call for the same order is refused while the first still holds the lock.
            assertThatThrownBy(() -> service.pay("A-1")).isInstanceOf(IllegalStateException.class)
                    .hasMessage("请重试！！！");
        };
        assertThat(service.pay("A-1")).isEqualTo("paid A-1");
        assertThat(redis.hasKey("lt_A-1")).isFalse();

        // An exception from the body must still release the lock and reach the caller unchanged.
        LockedService.during = () -> {
            throw new IllegalArgumentException("failed");
        };
        assertThatThrownBy(() -> service.pay("A-1")).hasMessage("failed");
        assertThat(redis.hasKey("lt_A-1")).isFalse();
        // Two runs, because the nested refused call never entered the body.
        assertThat(LockedService.RUNS).hasValue(2);
    }

    @Test
    void heldLockRefusesCallWithoutRunningOrReleasingIt() {
        redis.opsForValue().set("lt_A-1", "1", 1, TimeUnit.MINUTES);
        assertThatThrownBy(() -> service.pay("A-1")).isInstanceOf(IllegalStateException.class).hasMessage("请重试！！！");
        // A refused call leaves the other holder's lock in place.
        assertThat(redis.hasKey("lt_A-1")).isTrue();
        assertThat(LockedService.RUNS).hasValue(0);
    }

    @Test
    void keyComesFromFirstArgumentOfTheCalledOverload() {
        redis.opsForValue().set("lt_A-1", "1", 1, TimeUnit.MINUTES);
        redis.opsForValue().set("lt_ann", "1", 1, TimeUnit.MINUTES);
        redis.opsForValue().set("lt_A-3", "1", 1, TimeUnit.MINUTES);
        redis.opsForValue().set("lt_A-4", "1", 1, TimeUnit.MINUTES);
        // ship keys on the order_no JSON name and bill(Order) on customer. With an empty key, both
        // refund and bill(String) lock their String argument, not the Integer amount.
        assertThatThrownBy(() -> service.ship(new Order("A-1", "bob"))).hasMessage("请重试！！！");
        assertThatThrownBy(() -> service.bill(new Order("A-2", "ann"))).hasMessage("请重试！！！");
        assertThatThrownBy(() -> service.refund(5, "A-3")).hasMessage("请重试！！！");
        assertThatThrownBy(() -> service.bill("A-4")).hasMessage("请重试！！！");

        redis.opsForValue().set(FALLBACK_KEY, "1", 1, TimeUnit.MINUTES);
        assertThatThrownBy(() -> service.pack(new Order("B-1", "bob"))).hasMessage("请重试！！！");
    }

    @Test
    void emptyPrefixOrKeyRefusesCall() {
        // A missing prefix and an empty key value are refused before the body runs, with a message
        // unlike the held-lock one.
        assertThatThrownBy(() -> service.noPrefix("A-1")).isInstanceOf(IllegalStateException.class)
                .hasMessage("锁前缀或业务参数不能为空");
        assertThatThrownBy(() -> service.pay("")).isInstanceOf(IllegalStateException.class)
                .hasMessage("锁前缀或业务参数不能为空");
        assertThat(LockedService.RUNS).hasValue(0);
    }

    @Test
    void afterLongWaitOnlyLockWithoutExpiryIsDeleted() {
        // After the pause, a lock without expiry must not block pay. A lock with a 10-minute TTL
        // keeps its TTL above 120 s and still refuses the call.
        redis.opsForValue().set("lt_A-1", "1");
        pauseWrites();
        assertThat(service.pay("A-1")).isEqualTo("paid A-1");

        redis.opsForValue().set("lt_A-1", "1", 10, TimeUnit.MINUTES);
        pauseWrites();
        assertThatThrownBy(() -> service.pay("A-1")).hasMessage("请重试！！！");
        assertThat(redis.getExpire("lt_A-1")).isGreaterThan(120L);
        assertThat(LockedService.RUNS).hasValue(1);
    }

    private void pauseWrites() {
        // CLIENT PAUSE with WRITE holds every client's writes for 6000 ms while reads still
        // answer, so the locked call has to wait.
        redis.execute((RedisCallback<Object>) c -> c.execute("CLIENT",
                "PAUSE".getBytes(), "6000".getBytes(), "WRITE".getBytes()));
    }

    @Configuration
    @EnableAutoConfiguration
    static class Config {
        @Bean
        LockedService lockedService() {
            return new LockedService();
        }
    }

    static class LockedService {
        /**
         * Static so tests and the during hook share it; clean resets it before each test.
         */
        static final AtomicInteger RUNS = new AtomicInteger();

        static Runnable during;

        @RedisLock(lockPrefix = "lt", key = "", timeOut = 2, timeUnit = TimeUnit.MINUTES)
        public String pay(String orderNo) {
            RUNS.incrementAndGet();
            during.run();
            return "paid " + orderNo;
        }

        @RedisLock(lockPrefix = "lt", key = "order_no")
        public void ship(Order order) {
        }

        @RedisLock(lockPrefix = "lt", key = "customer")
        public void bill(Order order) {
        }

        @RedisLock(lockPrefix = "lt", key = "")
        public void bill(String orderNo) {
        }

        @RedisLock(lockPrefix = "lt", key = "")
        public void refund(Integer amount, String orderNo) {
        }

        @RedisLock(lockPrefix = "lt", key = "missing")
        public void pack(Order order) {
        }

        @RedisLock(key = "")
        public void noPrefix(String orderNo) {
            RUNS.incrementAndGet();
        }
    }

    static class Order {
        @JsonProperty("order_no")
        private final String orderNo;
        private final String customer;

        Order(String orderNo, String customer) {
            this.orderNo = orderNo;
            this.customer = customer;
        }
    }
}
