/*
 * The host parses command-line arguments into connection values, an operation name and operation
 * values, then builds the first connection provider of the first configuration through create. It
 * connects and prints the connection id and validity, then runs the operation through invoke. It
 * prints each returned path, or the message of every cause when the operation fails, and always
 * disconnects. The tests call create and invoke directly, so both share value for converting
 * strings, applying Optional defaults and rejecting missing parameters.
 */
package mule.extension.Demo.internal;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;

/**
 * Stand-in for the Mule 4 runtime, which no registry here serves. Like Mule, it reaches the
 * configuration, connection provider and operations only through the annotations of
 * ListFilePathsExtension, sets the provider's @Parameter fields, connects and validates, runs one
 * operation with its parameters bound by @Alias, and disconnects.
 * Arguments: [connectionParameter=value]... operation [alias=value]...
 */
public class ListFilePathsHost {

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    // Arguments are split at their first '=', so a value may itself contain '='. The first
    // argument with no '=' becomes the operation name. Pairs before it are connection values and
    // pairs after it are operation values; for example, "requiredParameter=srv getFilePath
    // directoryPath=/tmp" gives one entry in each map.
    Map<String, String> connectionValues = new HashMap<>();
    Map<String, String> operationValues = new HashMap<>();
    String operation = null;
    for (String arg : args) {
      int equals = arg.indexOf('=');
      if (equals < 0 && operation == null) {
        operation = arg;
      } else {
        (operation == null ? connectionValues : operationValues).put(arg.substring(0, equals), arg.substring(equals + 1));
      }
    }

    // Only the first provider listed on the first configuration is created.
    ConnectionProvider<ListFilePathsConnection> provider = (ConnectionProvider<ListFilePathsConnection>) create(
        configuration().getAnnotation(ConnectionProviders.class).value()[0], connectionValues);
    ListFilePathsConnection connection = provider.connect();
    System.out.println("Connection id: " + connection.getId());
    System.out.println("Connection valid: " + provider.validate(connection).isValid());
    try {
      // The operation's result is cast to String[], so every operation run this way must return a
      // String array.
      for (String path : (String[]) invoke(operation, operationValues)) {
        System.out.println(path);
      }
    } catch (Throwable e) {
      // Walking the cause chain prints the message of each wrapped exception down to the root.
      for (Throwable cause = e; cause != null; cause = cause.getCause()) {
        System.out.println(cause.getMessage());
      }
    } finally {
      // Disconnecting in finally releases the connection even when the operation throws.
      provider.disconnect(connection);
    }
  }

  static Class<?> configuration() {
    // Only the first listed configuration class is used, both for providers and for operations.
    return ListFilePathsExtension.class.getAnnotation(Configurations.class).value()[0];
  }

  /**
   * Creates the class and sets each @Parameter field from the values, by field name.
   */
  static Object create(Class<?> type, Map<String, String> values) throws Exception {
    // The type needs an accessible no-argument constructor, and setAccessible lets private
    // @Parameter fields be set.
    Object instance = type.getDeclaredConstructor().newInstance();
    for (Field field : type.getDeclaredFields()) {
      if (field.isAnnotationPresent(org.mule.runtime.extension.api.annotation.param.Parameter.class)) {
        field.setAccessible(true);
        field.set(instance, value(field.getType(), field.getName(), field.getAnnotation(Optional.class), values));
      }
    }
    return instance;
  }

  /**
   * Runs the public method of that name in the configuration's operations, its parameters bound by
   * @Alias, and throws what the operation throws.
   */
  static Object invoke(String operation, Map<String, ?> values) throws Throwable {
    // Operations classes are searched in declaration order, and the first public method with a
    // matching name is run, so overloads are not told apart.
    for (Class<?> operations : configuration().getAnnotation(Operations.class).value()) {
      for (Method method : operations.getDeclaredMethods()) {
        if (Modifier.isPublic(method.getModifiers()) && method.getName().equals(operation)) {
          Parameter[] parameters = method.getParameters();
          Object[] arguments = new Object[parameters.length];
          for (int i = 0; i < parameters.length; i++) {
            // The value for each parameter is looked up by its @Alias value, not by the Java
            // parameter name.
            arguments[i] = value(parameters[i].getType(), parameters[i].getAnnotation(Alias.class).value(),
                parameters[i].getAnnotation(Optional.class), values);
          }
          try {
            // A new instance of the operations class is created for every call.
            return method.invoke(operations.getDeclaredConstructor().newInstance(), arguments);
          } catch (InvocationTargetException e) {
            // Reflection wraps whatever the operation throws, so unwrapping lets callers such as
            // assertThrows see the operation's own exception, for example
            // IllegalArgumentException.
            throw e.getCause();
          }
        }
      }
    }
    throw new IllegalArgumentException("No such operation: " + operation);
  }

  private static Object value(Class<?> type, String name, Optional optional, Map<String, ?> values) {
    // A value that is present is turned into a string with String.valueOf, so a Path or an Integer
    // passed by the tests works too. An absent value falls back to the Optional default, and with
    // neither the value is null and is rejected.
    String value = values.containsKey(name) ? String.valueOf(values.get(name)) : optional != null ? optional.defaultValue() : null;
    if (value == null) {
      throw new IllegalArgumentException("Missing required parameter: " + name);
    }
    // The Optional.NULL sentinel, which an Optional without an explicit default carries, becomes a
    // real null.
    if (Optional.NULL.equals(value)) {
      return null;
    }
    // Only int is converted; for example, a Port of Integer 2121 becomes "2121" and then int 2121
    // again. Any other type receives the String unchanged.
    return type == int.class ? Integer.valueOf(value) : value;
  }
}
