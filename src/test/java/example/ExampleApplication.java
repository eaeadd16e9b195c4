/*
 * A Spring Boot web application that the tests start. One handler reports the CAS remote user, the
 * Person stored in the session as loginPerson, and the tenant name from the thread context. A
 * KafkaTemplate bean is built from whichever ProducerFactory the context holds.
 */
package example;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.model.Person;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：宿主的部分，单点登录由本库的自动配置完成
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** 在线用户与访问日志经此发往 Kafka（y9.common.kafkaEnabled 或 y9.app.log.kafkaEnabled 打开时） */
    @Bean
    public KafkaTemplate<String, Object> y9KafkaTemplate(ProducerFactory<String, Object> producerFactory) {
        // Y9CommonFilterTest supplies a ProducerFactory backed by a MockProducer, so messages sent
        // through this template can be inspected.
        return new KafkaTemplate<String, Object>(producerFactory);
    }

    @GetMapping({"/", "/public"})
    public String index(HttpServletRequest request) {
        // getSession() creates a session when none exists. Without a login there is no
        // loginPerson, and the reply reads user: null, name: null, tenant: null.
        Person person = (Person)request.getSession().getAttribute("loginPerson");
        return "user: " + request.getRemoteUser() + ", name: " + (person == null ? null : person.getName())
            + ", tenant: " + Y9ThreadLocalHolder.getTenantName();
    }
}
