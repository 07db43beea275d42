/*
 * Wraps each method annotated with RedisLock in a Redis lock, so calls that share a lock name run
 * one at a time. lockAroundAction asks getLock for the lock. getLock reads the annotation through
 * getAnnotationArgs, takes the business key from getFirstArg and calls RedisManager.lock. Outcomes
 * travel as small maps: "code" is "1" for success or "9" for failure, "msg" holds a message, and a
 * success also carries "lockName". A failure throws IllegalStateException before the target runs;
 * once the lock is taken, it is deleted after the target returns or throws.
 */
package com.calnelor.redis.lock.interceptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.redis.lock.RedisLock;
import com.calnelor.redis.lock.manager.RedisManager;

import io.geewit.web.utils.JsonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The aspect is loaded only when a RedisTemplate bean exists, and it is ordered after Redis
 * auto-configuration so that bean is already in place.
 */
@Aspect
@Component
@AutoConfigureAfter(RedisAutoConfiguration.class)
@ConditionalOnBean(RedisTemplate.class)
public class RedisLockInterceptor {
    
    private final static Logger logger = LoggerFactory.getLogger(RedisLockInterceptor.class);
    /**
     * These three names are only map keys that getAnnotationArgs writes and getLock reads back, so
     * the two methods must stay in step.
     */
    private final static String PROPERTY_KEY = "key";
    /**
     * Caps the stale-lock retries: count starts at 0 and the recursion continues while count is
     * below 10, so at most ten retries follow the first attempt.
     */
    private final static Integer MAX_RETRY_COUNT = 10;
    private final static String LOCK_PRE_FIX = "lockPreFix";
    private final static String TIME_OUT = "timeOut";
    @Autowired
    private RedisManager redisManager;
    
    /**
     * A JsonProperty value takes precedence over the Java field name, so a field annotated
     * "order_id" matches "order_id" but not its own name. Only fields declared on the runtime
     * class are searched, not inherited ones. The first match is returned, and null means no field
     * matched.
     */
    public static Object getFieldValueByObject(Object object, String targetFieldName) throws Exception {
        Class objClass = object.getClass();
        Field[] fields = objClass.getDeclaredFields();
        for (Field field : fields) {
            String currentFieldName = "";
            boolean hasJsonProperty = field.isAnnotationPresent(JsonProperty.class);
            if (hasJsonProperty) {
                currentFieldName = field.getAnnotation(JsonProperty.class).value();
            } else {
                currentFieldName = field.getName();
            }
            if (currentFieldName.equals(targetFieldName)) {
                // Lets private fields be read.
                field.setAccessible(true);
                return field.get(object);
            }
        }
        return null;
    }
    
    @Pointcut(value = "@annotation( com.calnelor.redis.lock.RedisLock)")
    public void redisLockAspect() {
    }
    
    @Around("redisLockAspect()")
    public Object lockAroundAction(final ProceedingJoinPoint proceeding) throws Throwable {
        // Count 0 and the current time start the retry budget and the clock that the stale-lock
        // check in getLock measures against.
        final Map<String, Object> getLockResult = this.getLock(proceeding, 0, System.currentTimeMillis());
        logger.info("获取锁的结果为{},{}", getLockResult.get("code"), getLockResult.get("msg"));
        if (!"1".equals(getLockResult.get("code"))) {
            throw new IllegalStateException(String.valueOf(getLockResult.get("msg")));
        }
        logger.info("开始处理");
        try {
            Object reps = proceeding.proceed();
            logger.info("结果为{}", JsonUtils.toJson(reps));
            return reps;
        } finally {
            // Release the lock this call took, whether the method returned or threw.
            this.redisManager.delete((String) getLockResult.get("lockName"));
        }
    }
    
    private Map<String, Object> getLock(ProceedingJoinPoint proceeding, int count, long startTime) {
        final Map<String, Object> annotationArgs = this.getAnnotationArgs(proceeding);
        final String lockPrefix = (String) annotationArgs.get(LOCK_PRE_FIX);
        final String property = (String) annotationArgs.get(PROPERTY_KEY);
        // getAnnotationArgs has already converted this value to seconds.
        final long expire = (Long) annotationArgs.get(TIME_OUT);
        final String key = this.getFirstArg(proceeding, property);
        if (StringUtils.isEmpty(lockPrefix) || StringUtils.isEmpty(key)) {
            return this.argErrResult("锁前缀或业务参数不能为空");
        }
        // ttl() and delete() address the lock by this combined "prefix_key" name.
        final String lockName = lockPrefix + "_" + key;
        logger.info("获得所得key为{}", lockName);
        final boolean lockSet = this.redisManager.lock(lockPrefix, key, expire);
        if (lockSet) {
            final Map<String, Object> result = this.buildSuccessResult();
            result.put("lockName", lockName);
            return result;
        }
        // 等待超过5秒后，若锁无过期时间或已超时，则删除旧锁并重试
        if (System.currentTimeMillis() - startTime > 5000L) {
            Long ttl = redisManager.ttl(lockName);
            // With timeOut 30 seconds, expire is 30, so an existing lock is cleared once more than
            // 30000 ms have passed since startTime. It is cleared at once if Redis reports a
            // negative ttl. Each retry reuses startTime, so the elapsed time keeps growing across
            // the recursion.
            if (ttl < 0 || System.currentTimeMillis() - startTime > expire * 1000) {
                redisManager.delete(lockName);
                if (count < MAX_RETRY_COUNT)
                    return getLock(proceeding, count + 1, startTime);
            }
        }
        return this.buildGetLockErrorResult("请重试！！！");
    }
    
    private Map<String, Object> getAnnotationArgs(ProceedingJoinPoint proceeding) {
        // The search runs over the target's public methods because the annotation is read from the
        // concrete class's method. A match yields the prefix, the timeout in seconds and the
        // property name; for example, timeOut 2 with TimeUnit.MINUTES gives 120.
        final Class target = proceeding.getTarget().getClass();
        final Method[] methods = target.getMethods();
        final String methodName = proceeding.getSignature().getName();
        final MethodSignature signature = (MethodSignature) proceeding.getSignature();
        for (final Method method : methods) {
            // Matches by name and parameter types, so an overload never supplies the annotation.
            if (method.getName().equals(methodName)
                    && Arrays.equals(method.getParameterTypes(), signature.getParameterTypes())) {
                final Map<String, Object> result = new HashMap<String, Object>();
                final RedisLock redisLock = method.getAnnotation(RedisLock.class);
                result.put(LOCK_PRE_FIX, redisLock.lockPrefix());
                result.put(TIME_OUT, redisLock.timeUnit().toSeconds(redisLock.timeOut()));
                result.put(PROPERTY_KEY, redisLock.key());
                return result;
            }
        }
        // An empty map is returned when no method matches by name and parameter types.
        return new HashMap<String, Object>(0);
    }
    
    /**
     * 获取加锁用的业务参数：指定属性时取第一个参数的该属性值，否则取第一个字符串参数
     */
    public String getFirstArg(ProceedingJoinPoint proceeding, String property) {
        final Object[] args = proceeding.getArgs();
        if (args != null && args.length > 0) {
            if (StringUtils.hasText(property)) {
                try {
                    Object jsonObject = getFieldValueByObject(args[0], property);
                    if (null == jsonObject) {
                        logger.error("获取指定属性值失败{},{}", JsonUtils.toJson(args[0]), property);
                        // This fallback is the join point's own class name, which does not depend
                        // on the arguments, so every call that reaches it gets the same lock name
                        // for a given prefix.
                        return proceeding.getClass().getName();

                    }
                    return jsonObject.toString();
                } catch (Exception e) {
                    logger.error("获取指定属性值失败{},{}", JsonUtils.toJson(args[0]), property);
                    logger.error("获取指定属性值失败原因:" + e.getMessage(), e);
                    return proceeding.getClass().getName();
                }
            }
            // Without a property, the first argument whose runtime class is exactly String
            // supplies the key; null arguments are passed over.
            for (Object object : args) {
                String type = null == object ? "" : object.getClass().getName();
                if ("java.lang.String".equals(type)) {
                    return (String) object;
                }
            }
        }
        return proceeding.getClass().getName();
    }
    
    /**
     * argErrResult and buildGetLockErrorResult build the same "9" map. lockAroundAction treats any
     * code other than "1" as a failure and throws with the message.
     */
    public Map<String, Object> argErrResult(String mes) {
        final Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("code", "9");
        result.put("msg", mes);
        return result;
    }
    
    public Map<String, Object> buildGetLockErrorResult(String mes) {
        final Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("code", "9");
        result.put("msg", mes);
        return result;
    }
    
    /**
     * "1" is the only code lockAroundAction accepts. getLock adds "lockName" to this map so the
     * lock can be released later.
     */
    public Map<String, Object> buildSuccessResult() {
        final Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("code", "1");
        result.put("msg", "处理成功");
        return result;
    }
}
