/*
 * A sample payment call guarded by @RedisLock under the order prefix, with an empty key.
 */
package com.calnelor.redis.lock.example;

import com.calnelor.redis.lock.RedisLock;

import org.springframework.stereotype.Service;

@Service
public class PayService {

    @RedisLock(lockPrefix = "order", key = "")
    public String pay(String orderNo) {
        return "paid " + orderNo;
    }
}
