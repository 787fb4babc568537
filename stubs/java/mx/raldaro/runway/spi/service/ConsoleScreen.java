// Stand-in for the host platform's ConsoleScreen: marks a controller as an operator console screen.
package mx.raldaro.runway.spi.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConsoleScreen {
}
