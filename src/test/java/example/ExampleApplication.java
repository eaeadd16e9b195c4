package example;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.model.Person;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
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

    @GetMapping({"/", "/public"})
    public String index(HttpServletRequest request) {
        Person person = (Person)request.getSession().getAttribute("loginPerson");
        return "user: " + request.getRemoteUser() + ", name: " + (person == null ? null : person.getName());
    }
}
