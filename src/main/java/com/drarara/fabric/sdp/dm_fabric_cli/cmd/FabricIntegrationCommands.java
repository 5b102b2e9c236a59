/*
 * Exposes Spring Shell commands that each build a text reply from FabricIntegrationClient calls:
 * listing DM data locations and entities, Fabric connections, workspaces and mirrored databases,
 * and running a deploy. Each command formats its rows and its errors with MessageFormat, using
 * patterns from the messages resource bundle, so the wording lives in that bundle. Exceptions are
 * not thrown to the shell. A WebClientResponseException becomes its HTTP status text and response
 * body, and other exceptions mostly become their message. The deploy command packs its options
 * into FabricConfiguration, DatabaseConfiguration and DmOption records and hands them, with the
 * shell terminal, to the client.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.cmd;

import com.drarara.fabric.sdp.dm_fabric_cli.client.FabricIntegrationClient;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.SdpAuthentication;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.jline.terminal.Terminal;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.shell.standard.ShellOption;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * Shell commands for Drarara Data Platform to Microsoft Fabric integrations.
 *
 * Lists DM data locations and entities, Fabric connections, workspaces and mirrored databases,
 * and deploys a mirrored database and semantic model into Fabric.
 */
@ShellComponent
public class FabricIntegrationCommands {
    
	/**
	 * Created once with this component and shared by every command; the DM calls pass their own
	 * URL and credentials, while the Fabric listing calls take none.
	 */
	private final FabricIntegrationClient fabricIntegrationClient = new FabricIntegrationClient();

	/**
	 * Loaded from the classpath base name messages when the component is built; getBundle throws
	 * MissingResourceException if it is absent, and so does getString for any key used below that
	 * the bundle lacks.
	 */
	private final ResourceBundle messages = ResourceBundle.getBundle("messages");
    
	/**
	 * Used only by deploy, which hands it to the client and then writes to and flushes it.
	 */
	private final Terminal terminal;

	public FabricIntegrationCommands(Terminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * Options whose defaultValue is __NULL__ arrive as null when omitted, which is Spring Shell's
	 * null marker; instance-url has no default, so the shell requires it.
	 */
	@ShellMethod(key = "data-locations", value = "List all data locations from DM instance")
	public String listDmDatalocations(
			@ShellOption(value =  "instance-url", help = "DM instance URL") String dmBaseUrl,
			@ShellOption(value = "api-key", defaultValue = "__NULL__", help = "DM API key") String apiKey,
			@ShellOption(value = "client-id", defaultValue = "__NULL__", help = "SDP Oauth2 Client Id") String clientId,
			@ShellOption(value = "client-secret", defaultValue = "__NULL__", help = "SDP Oauth2 Client Secret") String clientSecret) {		
		try {
			// Create authentication object with either API key or OAuth2 credentials
			var auth = new SdpAuthentication(clientId, clientSecret, apiKey);

			// Query DM instance for all available data locations
			var datalocations = fabricIntegrationClient.getDataLocations( dmBaseUrl, auth);

			// Format the results for display
			var sb = new StringBuilder();
			// Appends one output.item line per data location name, in the order the client returns
			// them; an empty result gives an empty string.
			for (var dl : datalocations) {
				sb.append(MessageFormat.format(messages.getString("output.item"), dl.name() ));				
			}
			return sb.toString();			
		} catch (WebClientResponseException ex) {			
				// HTTP error replies supply the status text and the raw response body as the two
				// format arguments.
				return MessageFormat.format(messages.getString("error.data_locations"),
						ex.getStatusText(),ex.getResponseBodyAsString() );
		} catch ( Exception e) {
			// Any other exception leaves the status argument empty and passes only its message; a
			// null message is printed by MessageFormat as the text null.
			return MessageFormat.format(messages.getString("error.data_locations"),"",e.getMessage() );
		} 
	}

	/**
	 * Takes no options, because the client call needs no DM URL or credentials here.
	 */
	@ShellMethod(key = "connections", value = "List all Fabric connections")
	public String listFabricConnections() {		
		 try {
		
			var sb = new StringBuilder();
			for (var connection : fabricIntegrationClient.getFabricConnections()) {
				// Each connection fills output.template with its display name and path.
				sb.append(MessageFormat.format(messages.getString("output.template"),
						connection.displayName(), connection.path() ));				
			}
			return sb.toString();
			
		} catch (WebClientResponseException ex) {			
				return MessageFormat.format(messages.getString("error.fabric_connections"),
						ex.getStatusText(),ex.getResponseBodyAsString() );
		} catch ( Exception e) {
			return MessageFormat.format(messages.getString("error.fabric_connections"),"",e.getMessage() );
		} 		
	}


	@ShellMethod(key = "workspaces", value = "List all Fabric workspaces")
	public String listFabricWorkspaces() {		
		 try {		
			var sb = new StringBuilder();
			for (var workspace : fabricIntegrationClient.getFabricWorkspaces()) {
				// Uses the same output.template as connections, but the second argument is the
				// workspace id, the value that the workspace option of mirrored-databases and
				// deploy expects.
				sb.append(MessageFormat.format(messages.getString("output.template"),
						workspace.displayName(), workspace.id() ));				
			}
			return sb.toString();
					
		} catch (WebClientResponseException ex) {			
				return MessageFormat.format(messages.getString("error.fabric_workspaces"),
					ex.getStatusText(),ex.getResponseBodyAsString() );
		} catch ( Exception e) {
			return MessageFormat.format(messages.getString("error.fabric_workspaces"),"",e.getMessage() );
		} 		
	}

	/**
	 * The workspace option has no default, so it is required, and its id is passed unchanged to
	 * the client.
	 */
	@ShellMethod(key = "mirrored-databases", value = "List all Fabric mirrored databases")
	public String listFabricMirrors(
			@ShellOption(value = "workspace", help = "Fabric workspace ID") String fabricWorkspaceId) {
		 try {		
			var sb = new StringBuilder();
			for (var mirror : fabricIntegrationClient.getFabricMirrors(fabricWorkspaceId)) {
				// Uses the separate output.mirror pattern with display name and description; a
				// null description prints as null.
				sb.append(MessageFormat.format(messages.getString("output.mirror"),
						mirror.displayName(), mirror.description() ));				
			}
			return sb.toString();					
		} catch (WebClientResponseException ex) {			
				return MessageFormat.format(messages.getString("error.fabric_mirrored_database"),
					ex.getStatusText(),ex.getResponseBodyAsString() );
		} catch ( Exception e) {
			return MessageFormat.format(messages.getString("error.fabric_mirrored_database"),"",e.getMessage() );
		} 		
	}

	/**
	 * Configures and deploys a mirrored database and semantic model into Fabric.
	 * 
	 * Deployment parameters allow control over:
	 * - Data Filtering: which DM entities and view types to expose.
	 * - Attributes: whether builtin and binary attributes are included.
	 */
	@ShellMethod(key = "deploy", value = "Configure and deploy mirrored database and semantic model into Fabric")
	public String fabricMirrorDeploy(@ShellOption(value = "instance-url", help = "DM instance URL") String dmBaseUrl,
			@ShellOption(value = "api-key", defaultValue = "__NULL__", help = "DM API key") String apiKey,
			@ShellOption(value = "client-id", defaultValue = "__NULL__", help = "SDP Oauth2 Client Id") String clientId,
			@ShellOption(value = "client-secret", defaultValue = "__NULL__", help = "SDP Oauth2 Client Secret") String clientSecret,
			@ShellOption(value = "data-location", help = "Data location name") String dataLocationName,

			@ShellOption(value = "workspace", help = "Fabric workspace ID") String fabricWorkspaceId,
			@ShellOption(value = "connection", help = "Fabric connection name", defaultValue = "__NULL__") String fabricConnectionName,
			@ShellOption(value = "mirror", help = "Fabric mirror name", defaultValue = "__NULL__") String fabricMirrorName,
			@ShellOption(value = "semantic-model", help = "Fabric semantic model name", defaultValue = "__NULL__") String fabricSemanticModelName,

			@ShellOption(value = "database-server", help = "Database server name", defaultValue = "__NULL__") String databaseUrl,
			@ShellOption(value = "database-user", help = "Database user", defaultValue = "__NULL__") String databaseAdminUser,
			@ShellOption(value = "database-password", help = "Database password", defaultValue = "__NULL__") String databaseAdminPassword,

			@ShellOption(value = "entities", help = "Comma-separated list of entities", defaultValue = "") String entities,
			@ShellOption(value = "view-types", help = "View types (comma-separated)", defaultValue = "GD") String viewTypes,
			@ShellOption(value = "include-builtin-attributes", help = "Include builtin attributes", defaultValue = "false") boolean includeBuiltinAttributes,
			@ShellOption(value = "include-binary-attributes", help = "Include binary attributes", defaultValue = "false") boolean includeBinaryAttributes) {		
		 // Omitted connection, mirror, semantic-model and database options reach the records as
		 // null, and DatabaseConfiguration.hasCredential and hasConnectivity test those nulls. All
		 // three database values are Strings, so the argument order must match the record's user,
		 // password, server order; a swap would still compile.
		 try {
			// Create authentication object with either API key or OAuth2 credentials
			var auth = new SdpAuthentication(clientId, clientSecret, apiKey);
			// The entities default is an empty string, and "".split(",") yields one empty element,
			// so the isEmpty check maps it to an empty list instead. "A,B" gives [A, B], while "A,
			// B" keeps the leading space in " B". view-types defaults to GD, which gives a
			// one-element list. Arrays.asList lists are fixed-size, so adding to or removing from
			// them throws UnsupportedOperationException.
			return fabricIntegrationClient.fabricMirrorDeploy(dmBaseUrl,
					auth,
					dataLocationName,
					new FabricConfiguration(fabricConnectionName, fabricWorkspaceId, fabricMirrorName, fabricSemanticModelName),
					new DatabaseConfiguration(databaseAdminUser, databaseAdminPassword, databaseUrl),
					new DmOption(Arrays.asList(entities.isEmpty() ? new String[0] : entities.split(",")),
							Arrays.asList(viewTypes.split(",")), includeBuiltinAttributes, includeBinaryAttributes),
					terminal				
			);									
		} catch (WebClientResponseException we) {
			// An HTTP error thrown directly gets the same status-and-body reply as a wrapped one
			// below.
			return cannotDeployMirrorToFabricMessage(we);
		} catch (Exception e) {
			// Some failures arrive wrapped, so the cause is checked one level deep. A
			// WebClientResponseException found there is reported like a direct one, and deeper
			// nesting falls through to the generic reply.
			if ( e.getCause() instanceof WebClientResponseException we) {
			 	return cannotDeployMirrorToFabricMessage(we);
			}
			// The exception itself is the format argument, so the reply shows its toString: the
			// class name, followed by the message when there is one.
			return MessageFormat.format(messages.getString("error.fabric_mirror_deploy_exception"), e);			
		} finally {
			// Runs after success and after each caught failure, before the shell prints the
			// returned string. The reply therefore starts on a fresh line after anything written
			// to the terminal during deploy, and buffered terminal output is pushed out.
			terminal.writer().println();
        	terminal.flush();
		}
	}
	
	/**
	 * Shared by both HTTP error paths of deploy; the status text and response body fill the
	 * error.fabric_mirror_deploy pattern.
	 */
	private String cannotDeployMirrorToFabricMessage(WebClientResponseException ex) {
		return  MessageFormat.format(messages.getString("error.fabric_mirror_deploy"),
				ex.getStatusText(), ex.getResponseBodyAsString() );
	}

	/**
	 * Requires instance-url and data-location, and the credential options take the same null
	 * defaults as data-locations.
	 */
	@ShellMethod(key = "entities", value = "List all entities from a data location")
	public String listEntities(
			@ShellOption(value = "instance-url", help = "DM instance URL") String dmBaseUrl,
			@ShellOption(value = "api-key", defaultValue = "__NULL__", help = "DM API key") String apiKey,
			@ShellOption(value = "client-id", defaultValue = "__NULL__", help = "SDP Oauth2 Client Id") String clientId,
			@ShellOption(value = "client-secret", defaultValue = "__NULL__", help = "SDP Oauth2 Client Secret") String clientSecret,
			@ShellOption(value = "data-location", help = "Data location name") String dataLocationName) {
		 try {
			// Create authentication object with either API key or OAuth2 credentials
			var auth = new SdpAuthentication(clientId, clientSecret, apiKey);			
			// Selects the data location by name, the same names the data-locations command prints.
			var entities = fabricIntegrationClient.getEntities(dmBaseUrl, auth, dataLocationName);

			var sb = new StringBuilder();
			for (var entity : entities) {
				// Appends one output.item line per entity name, using the pattern shared with data
				// locations.
				sb.append(MessageFormat.format(messages.getString("output.item"), entity.name() ));
			}		
			return sb.toString();
				
		} catch (WebClientResponseException ex) {			
			return MessageFormat.format(messages.getString("error.entities"),
					ex.getStatusText(),ex.getResponseBodyAsString());
		
		} catch (Exception e) {
			// Unlike the other commands, non-HTTP failures use a separate key,
			// error.entities_exception, whose only argument is the exception message.
			return MessageFormat.format(messages.getString("error.entities_exception"), e.getMessage() );
		}		
	}
		
}
