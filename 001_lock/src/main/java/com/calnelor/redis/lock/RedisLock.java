/*
 * Declares a method annotation that holds a lock key prefix, a key and a timeout with its unit,
 * kept at run time so reflective code can read these settings from an annotated method.
 */
package com.calnelor.redis.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Runtime retention keeps these values readable through reflection while the program runs; the
 * timeout defaults to sixty seconds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
@Inherited
public @interface RedisLock {

    /**
     * 锁key的前缀
     *
     * @return 前缀
     */
    String lockPrefix() default "";

    /**
     * 需要锁的key
     *
     * @return key
     */
    String key() default "key";

    /**
     * 锁超时时间
     *
     * @return 超时时间
     */
    long timeOut() default 60;

    /**
     * 锁超时时间单位
     *
     * @return 超时时间单位
     */
    TimeUnit timeUnit() default TimeUnit.SECONDS;

}
