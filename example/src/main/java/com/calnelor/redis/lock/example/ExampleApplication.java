/*
 * Spring Boot entry point for the example. At startup its runner pays each order number given as
 * an argument through the locked PayService and prints the result.
 */
package com.calnelor.redis.lock.example;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Pays each order given on the command line, in order.
     */
    @Bean
    public CommandLineRunner payOrders(PayService payService) {
        return args -> {
            for (String orderNo : args) {
                try {
                    System.out.println(payService.pay(orderNo));
                } catch (IllegalStateException e) {
                    // A refused call is printed with its order number, and the loop goes on to the
                    // next order.
                    System.out.println(orderNo + " " + e.getMessage());
                }
            }
        };
    }
}
