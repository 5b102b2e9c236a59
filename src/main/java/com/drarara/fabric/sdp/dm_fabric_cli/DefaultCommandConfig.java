/*
 * Registers a startup runner that, when the program is launched with no arguments, passes the
 * single argument "help" to each injected ShellRunner. This prints usage instead of doing nothing.
 */
package com.drarara.fabric.sdp.dm_fabric_cli;

import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.shell.ShellRunner;

/**
 * If no command arguments are specified, show help
 */
@Configuration
public class DefaultCommandConfig {

    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    ApplicationRunner defaultCommandRunner(List<ShellRunner> runners) {
        return (ApplicationArguments args) -> {
                String[] sourceArgs = args.getSourceArgs();
            // When any argument is present, nothing happens here. With an empty runner list,
            // nothing happens either.
            if (sourceArgs == null || sourceArgs.length == 0) {
                for (ShellRunner runner : runners) {
                    runner.run(new String[]{"help"});
                }
            }
        };
    }

}
