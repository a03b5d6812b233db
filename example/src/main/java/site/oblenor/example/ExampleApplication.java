package site.oblenor.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import site.oblenor.core.ShutdownHandler;

/**
 * A host application: the starter's beans come from its jar alone.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // A request that takes its time, to be in flight when SIGTERM comes.
    @GetMapping("/slow")
    public String slow(@RequestParam int seconds) throws InterruptedException {
        // The factor is a long, so the product is a long and a large seconds value can't overflow
        // int; 3 gives 3000 ms. A negative value makes Thread.sleep throw.
        Thread.sleep(seconds * 1000L);
        return "Done after " + seconds + "s\n";
    }

    // The application's own shutdown work; it replaces the starter's no-op handler.
    @Bean
    public ShutdownHandler shutdownHandler() {
        // The hook runs this after deregistering and before it waits for in-flight requests.
        return () -> LOGGER.info("Example application shutdown work done");
    }

}
