package mule.extension.Demo.internal;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class (as it's name implies) provides connection instances and the functionality to disconnect and validate those
 * connections.
 * <p>
 * All connection related parameters (values required in order to create a connection) must be declared in the connection
 * providers.
 * <p>
 * This particular example is a {@link PoolingConnectionProvider} which declares that connections resolved by this provider will
 * be pooled and reused. There are other implementations like {@link CachedConnectionProvider} which lazily creates and caches
 * connections or simply {@link ConnectionProvider} if you want a new connection each time something requires one.
 */
public class ListFilePathsConnectionProvider implements PoolingConnectionProvider<ListFilePathsConnection> {

  private final Logger LOGGER = LoggerFactory.getLogger(ListFilePathsConnectionProvider.class);


  @Parameter
  private String requiredParameter;

  /**
   * Falls back to 100 when the parameter is omitted.
   */
  @DisplayName("Friendly Name")
  @Parameter
  @Optional(defaultValue = "100")
  private int optionalParameter;

  @Override
  public ListFilePathsConnection connect() throws ConnectionException {
    // The id joins both parameters with a colon: "srv" with the default gives "srv:100".
    return new ListFilePathsConnection(requiredParameter + ":" + optionalParameter);
  }

  @Override
  public void disconnect(ListFilePathsConnection connection) {
    // Exceptions while invalidating are logged, not rethrown, so releasing a pooled connection
    // does not fail the caller.
    try {
      connection.invalidate();
    } catch (Exception e) {
      LOGGER.error("Error while disconnecting [" + connection.getId() + "]: " + e.getMessage(), e);
    }
  }

  @Override
  public ConnectionValidationResult validate(ListFilePathsConnection connection) {
    // Every connection is reported valid, so the pool keeps reusing it.
    return ConnectionValidationResult.success();
  }
}
