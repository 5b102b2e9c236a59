/*
 * Boots the Spring application and passes the raw command-line arguments on to the registered
 * runners.
 */
package com.drarara.fabric.sdp.dm_fabric_cli;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Main Entry point
 */
@SpringBootApplication
public class DmFabricCliApplication {

    public static void main(String[] args) {
        SpringApplication.run(DmFabricCliApplication.class, args);
    }

}
