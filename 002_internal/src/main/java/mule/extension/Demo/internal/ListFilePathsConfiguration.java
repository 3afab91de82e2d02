/*
 * Registers the listing operations and the pooling connection provider under the one configuration
 * that the extension class declares.
 */
package mule.extension.Demo.internal;

import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

@Operations(ListFilePathsOperations.class)
@ConnectionProviders(ListFilePathsConnectionProvider.class)
public class ListFilePathsConfiguration {

  
}
