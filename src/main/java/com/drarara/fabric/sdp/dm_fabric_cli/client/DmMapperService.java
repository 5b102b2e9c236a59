/*
 * Turns JSON response strings into DTO records and turns DTOs back into JSON, all through one
 * shared ObjectMapper. Most readers parse into generic maps and pick out named keys. The
 * display-list readers walk a top-level "value" array and skip items without a "displayName".
 * Entity parsing also builds a directed graph of references. It marks as ambiguous every reference
 * on any route between an ordered pair of entities joined by two or more distinct simple paths. A
 * breadth-first reachability pass prunes the pairs before a backtracking depth-first search
 * enumerates the paths.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Attribute;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Column;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DataLocation;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Datasource;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DisplayFabricConnection;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DisplayFabricMirroring;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DisplayFabricWorkspace;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Entity;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.FabricConnection;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.PhysicalTable;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Reference;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.LroStatus;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.ConfigureMirrorBody;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.Endpoint;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MirroredDatabaseBody;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MirroringStatus;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.GitIntegrationConfig;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.PowerBiDocument;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.SemanticModelBody;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.SemanticModelDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Service that helps to map json responses of the API to the DTO
 *
 */

@Service
public class DmMapperService {

    /**
     * With default settings, typed reads such as ConfigureMirrorBody reject JSON properties the
     * target class does not map, unless that class declares otherwise.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Internal : Resolve a graph to search for ambiguous edges
     */
    private static class Graph {
        /**
         * Each edge runs from its map key to the Reference's referencedEntity(). The lists are
         * copied from the input sets, so edges iterate in a fixed order during each search.
         */
        private final Map<String, List<Reference>> adjList;
        private final Set<String> nodes;

        Graph(Map<String, Set<Reference>> g) {
            // copy adjacency lists
            this.adjList = g.entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> new ArrayList<>(e.getValue())
                    ));

            // Collect all nodes (from & to endpoints)
            Set<String> ns = new HashSet<>(g.keySet());
            for (Set<Reference> out : g.values()) {
                for (Reference r : out) {
                    ns.add(r.referencedEntity());
                }
            }
            this.nodes = Collections.unmodifiableSet(ns);
        }

        Set<String> nodes() {
            return nodes;
        }

        List<Reference> outEdges(String u) {
            // A node without outgoing edges gets an immutable empty list, so both searches treat
            // it as a dead end without null checks.
            return adjList.getOrDefault(u, List.of());
        }
    }

    /**
     * Enumerate simple paths from current to target with depth <= maxDepth.
     */
    private void findUpToKPaths(
            Graph g,
            String current,
            String target,
            int maxDepth,
            Set<String> onPath,
            Deque<Reference> path,
            List<List<Reference>> outPaths
    ) {
        // The target check comes before the depth check, so a path reaching the target with
        // exactly maxDepth edges is still recorded. A copy is stored because path keeps changing
        // while the search backtracks.
        if (current.equals(target)) {
            outPaths.add(new ArrayList<>(path)); // found a (possible) relationship path
            return;
        }
        // With maxDepth 2: s to a makes size 1, a to t makes size 2, and t is recorded. At a
        // non-target node of size 2, the search stops.
        if (path.size() >= maxDepth) return;

        // DFS on simple paths
        for (Reference e : g.outEdges(current)) {
            String v = e.referencedEntity();
            // Skipping nodes already on the path keeps paths simple and stops cycles from looping.
            // Only nodes are checked, not edges. Two references from A to B each get their own
            // pass, which yields two paths for the pair (A, B), and both references become
            // ambiguous.
            if (onPath.contains(v)) continue;

            // Each addition is undone after the recursive call, so onPath and path come back
            // unchanged to the caller's loop. The caller must seed onPath with the start node.
            onPath.add(v);
            path.addLast(e);
            findUpToKPaths(g, v, target, maxDepth, onPath, path, outPaths);
            path.removeLast();
            onPath.remove(v);
        }
    }

    /**
     * Transform Database definition json to a list of DataLocation
     *
     * @param jsonArray
     * @return
     * @throws JsonProcessingException
     */
    public List<DataLocation> fromDataLocationJsonArray(String jsonArray) throws JsonProcessingException {
        // Expects a JSON array of objects whose values read as strings.
        List<Map<String, String>> items = objectMapper.readValue(jsonArray, new TypeReference<>() {
        });
        return items.stream()
                .map(item -> new DataLocation(
                        item.get("name"),
                        item.get("dataSource"),
                        item.get("dbSchema"),
                        DataLocation.DatabaseType.valueOf(item.get("dbType")),
                        item.get("dbName")
                ))
                .toList();
    }

    public List<DisplayFabricMirroring> fromFabricMirrorJson(String json) throws JsonProcessingException {
        Map<String, Object> map = objectMapper.readValue(json, new TypeReference<>() {
        });
        Object value = map.get("value");
        List<DisplayFabricMirroring> list = new ArrayList<>();

        // If "value" is missing or is not an array, an empty list comes back. Each element must be
        // a JSON object, or the cast throws ClassCastException.
        if (value instanceof List allMirrors) {
            allMirrors.forEach(
                    item -> {
                        Map<String, Object> mirrorMap = (Map<String, Object>) item;
                        String name = (String) mirrorMap.get("displayName");
                        // Items without displayName are skipped. Their id and description may be
                        // null.
                        if (name != null) {
                            String id = (String) mirrorMap.get("id");
                            String description = (String) mirrorMap.get("description");
                            list.add(new DisplayFabricMirroring(name, description, id));
                        }
                    }
            );
        }
        return list;
    }

    /**
     * Retrieve the semantic Model Id from json GET Request
     *
     * @param json Json body
     * @param displayName Existing semantic Model displayname
     */
    public String fromSemanticModelsJson(String json,String displayName) throws JsonProcessingException {

        Map<String, Object> map = objectMapper.readValue(json, new TypeReference<>() {
        });
        Object value = map.get("value");

        // Returns the id of the first item whose displayName equals the argument, compared
        // case-sensitively. displayName must be non-null once the array has items.
        if (value instanceof List list) {
            for (Object item : list ){
                Map<String, Object> modelMap = (Map<String, Object>) item;
                String name = (String) modelMap.get("displayName");
                if (displayName.equals(name)){
                    return (String) modelMap.get("id");
                }
            }

        }

        // Reached when there is no "value" array or no item matches.
        return null;
    }

    public ConfigureMirrorBody fromFabricMirrorDefinitionJson(String json) throws JsonProcessingException {
        return objectMapper.readValue(json, ConfigureMirrorBody.class);
    }

    public List<DisplayFabricConnection> fromFabricConnectionJson(String json) throws JsonProcessingException {
        Map<String, Object> map = objectMapper.readValue(json, new TypeReference<>() {
        });
        Object value = map.get("value");
        List<DisplayFabricConnection> list = new ArrayList<>();

        if (value instanceof List allConnections) {
            allConnections.forEach(
                    item -> {
                        Map<String, Object> connectionMap = (Map<String, Object>) item;
                        String name = (String) connectionMap.get("displayName");
                        // Each named item must carry a connectionDetails object. Its "path"
                        // becomes the second field of the display record.
                        if (name != null) {
                            String id = (String) connectionMap.get("id");
                            Map<String, Object> detailsMap = (Map<String, Object>) connectionMap.get("connectionDetails");
                            String path = (String) detailsMap.get("path");
                            list.add(new DisplayFabricConnection(name, path, id));
                        }
                    });
        }
        return list;
    }

    /**
     * Transform Database definition json to a DataLocation
     *
     * @param json
     * @return
     * @throws JsonProcessingException
     */
    public DataLocation fromDataLocationJson(String json) throws JsonProcessingException {
        // Single-object form of fromDataLocationJsonArray, with the same enum rules for dbType.
        Map<String, String> item = objectMapper.readValue(json, new TypeReference<>() {
        });
        return new DataLocation(
                item.get("name"),
                item.get("dataSource"),
                item.get("dbSchema"),
                DataLocation.DatabaseType.valueOf(item.get("dbType")),
                item.get("dbName"));
    }

    /**
     * Transform Entity definition json to a entity list
     *
     * @param jsonResponse
     * @return
     * @throws JsonProcessingException
     */
    public List<Entity> fromEntityJsonArray(String jsonResponse) throws JsonProcessingException {
        Map<String, Object> responseMap = objectMapper.readValue(jsonResponse, new TypeReference<>() {
        });
        // The "references" array must be present, since forEach is called on it directly.
        List<Map<String, Object>> itemReferences = (List<Map<String, Object>>) responseMap.get("references");

        // Extract all relationships
        Map<String, Set<Reference>> referenceMap = new HashMap<>();
        itemReferences.forEach(item -> {
            Map<String, Object> referenced = (Map<String, Object>) item.get("referencedEntity");
            Map<String, Object> referencing = (Map<String, Object>) item.get("referencingEntity");
            // Each reference holds its name, its mandatory flag, the referencing entity's name and
            // the referenced side's roleName.
            Reference reference = new Reference(
                    (String) item.get("name"),
                    (Boolean) item.get("mandatory"),
                    (String) referencing.get("name"),
                    (String) referenced.get("roleName")
            );

            // References are grouped under the referenced entity's name, which makes that name the
            // edge source in Graph. The HashSet collapses duplicates according to Reference
            // equality.
            referenceMap.computeIfAbsent((String) referenced.get("name"), n -> new HashSet<>()).add(reference);
        });

        // Computed once over the whole graph, so every Entity receives the same ambiguous set.
        Set<Reference> ambiguousReferences = findAmbiguousReferences(referenceMap);

        // Entity mapping
        List<Map<String, Object>> itemEntities = (List<Map<String, Object>>) responseMap.get("entities");
        return itemEntities.stream().map(item -> {
            // Attributes mapping
            List<Map<String, Object>> attributesData = (List<Map<String, Object>>) item.get("attributes");

            // A missing attributes array gives an empty list rather than null, and the same holds
            // for tables and columns below.
            List<Attribute> attributes = attributesData != null ? attributesData.stream().map(attrb -> new Attribute(
                    (String) attrb.get("name"),
                    (String) attrb.get("label"),
                    (String) attrb.get("documentation"),
                    (String) attrb.get("description")

            )).toList() : List.of();

            // Table mapping
            List<Map<String, Object>> physicalTablesData = (List<Map<String, Object>>) item.get("physicalTables");
            List<PhysicalTable> physicalTables = physicalTablesData != null ? physicalTablesData.stream().map(table -> {
                List<Map<String, Object>> columnsData = (List<Map<String, Object>>) table.get("columns");

                // Column mapping
                List<Column> columns = columnsData != null ?
                        columnsData.stream().map(col -> new Column(
                                (String) col.get("name"),
                                (String) col.get("label"),
                                (String) col.get("description"),
                                (String) col.get("type"),
                                (Integer) col.get("length"),
                                (Integer) col.get("precision"),
                                (Integer) col.get("scale"),
                                (String) col.get("relatedAttribute")
                        )).toList() : List.of();

                return new PhysicalTable(
                        (String) table.get("name"),
                        (String) table.get("label"),
                        (String) table.get("description"),
                        (String) table.get("tableType"),
                        columns);
            }).toList() : List.of();

            // Entity mapping
            String entityName = (String) item.get("name");
            return new Entity(
                    entityName,
                    (String) item.get("label"),
                    (String) item.get("description"),
                    (String) item.get("documentation"),
                    (String) item.get("idAttribute"),
                    attributes,
                    physicalTables,
                    referenceMap.computeIfAbsent(entityName, e -> Set.of()),
                    ambiguousReferences
            );
        }).toList();
    }

    /**
     * Parse a datasource response
     **
     * @param json
     * @return
     * @throws JsonProcessingException
     */
    public Datasource fromDatasourceJson(String json) throws JsonProcessingException {
        Map<String, Object> item = objectMapper.readValue(json, new TypeReference<>() {
        });
        Object url = item.get("url");
        // A missing or non-string url gives a Datasource with a null url instead of an exception.
        if (url instanceof String strUrl) {
            return new Datasource(strUrl);
        }
        return new Datasource(null);
    }

    public Endpoint fromMirrorJson(String json) throws JsonProcessingException {
        JsonNode getMirrorDatabaseJsonNode = objectMapper.readTree(json);
        // JsonNode.get returns null for a missing field, so properties.sqlEndpointProperties must
        // exist, and within it connectionString and id.
        JsonNode node = getMirrorDatabaseJsonNode.get("properties").get("sqlEndpointProperties");
        return new Endpoint(
                node.get("connectionString").asText(),node.get("id").asText()
        );
    }

    public String extractId(String json) throws JsonProcessingException {
        Map<String, Object> item = objectMapper.readValue(json, new TypeReference<>() {
        });
        // Null when "id" is absent. A non-string id throws ClassCastException.
        return (String) item.get("id");
    }


    /**
     * Extract a LRO status from a json
     * @param json
     * @return
     * @throws JsonProcessingException
     */
    public LroStatus extractLroStatus(String json) throws JsonProcessingException {
        Map<String, Object> item = objectMapper.readValue(json, new TypeReference<>() {
        });
        // The error object is optional. Without it, the code and message are null, and only the
        // status is carried.
        Map<String, Object> errorItem = (Map<String, Object>) item.get("error");
        return new LroStatus((String) item.get("status"),
                errorItem != null ? (String) errorItem.get("errorCode") : null,
                errorItem != null ? (String) errorItem.get("message") : null);
    }

    public String toJson(FabricConnection connection) throws JsonProcessingException {
        return objectMapper.writeValueAsString(connection);
    }

    public String toBase64Json(MirroredDatabaseBody mirroredDatabaseBody) throws JsonProcessingException {
        String jsonProperties = objectMapper.writeValueAsString(mirroredDatabaseBody);
        // The JSON text is encoded to UTF-8 bytes, then to standard padded Base64.
        return Base64.getEncoder().encodeToString(jsonProperties.getBytes(StandardCharsets.UTF_8));
    }

    public String toJson(PowerBiDocument powerBiDocument) throws JsonProcessingException {
        return objectMapper.writeValueAsString(powerBiDocument);
    }

    public String toJson(GitIntegrationConfig gitIntegrationConfig) throws JsonProcessingException {
        return objectMapper.writeValueAsString(gitIntegrationConfig);
    }

    public String toJson(SemanticModelBody semanticModelBody) throws JsonProcessingException {
        return objectMapper.writeValueAsString(semanticModelBody);
    }

    public String toJson(SemanticModelDefinition semanticModelDefinition) throws JsonProcessingException {
        return objectMapper.writeValueAsString(semanticModelDefinition);
    }


    // ---- Helpers to find ambiguous reference edges ---

    /**
     * Main entry: compute all ambiguous (multi-path) edges.
     */
    Set<Reference> findAmbiguousReferences(Map<String, Set<Reference>> graph) {
        Graph g = new Graph(graph);
        // The number of keys as depth limit never cuts off a simple path. Every edge leaves a
        // distinct node that is a key, so a simple path has at most graph.size() edges.
        return ambiguousEdgesGeneral(g,graph.size());
    }

    /**
     * General DFS bounded by maxDepth, plus reachability pruning
     */
    private Set<Reference> ambiguousEdgesGeneral(Graph g, int maxDepth) {
        Set<Reference> result = new HashSet<>();
        // Every ordered pair of distinct nodes is tried, including sinks as targets.
        List<String> nodes = new ArrayList<>(g.nodes());

        // approximate reachability: can(u, v) means v reachable from u (within any length)
        Map<String, Set<String>> reach = approximateReachability(g);

        for (String s : nodes) {
            for (String t : nodes) {
                if (s.equals(t)) continue;
                // Pairs with no path at all skip the depth-first search entirely.
                if (!reach.getOrDefault(s, Set.of()).contains(t)) continue; // prune

                List<List<Reference>> found = new ArrayList<>();
                Deque<Reference> path = new ArrayDeque<>();
                Set<String> onPath = new HashSet<>();
                // Seeding the start node keeps paths from looping back through s.
                onPath.add(s);
                findUpToKPaths(g, s, t, maxDepth, onPath, path, found);

                // Example: with A to B, B to C and A to C, the pair (A, C) finds two paths, so all
                // three references are marked. The pair (A, B) finds only one path and adds
                // nothing by itself.
                if (found.size() >= 2) {
                    for (List<Reference> p : found) result.addAll(p);
                }
            }
        }
        return result;
    }

    /**
     * Transitive closure ignoring edge names
     */
    private Map<String, Set<String>> approximateReachability(Graph g) {
        Map<String, Set<String>> reachable = new HashMap<>();
        // Breadth-first search from every node gives the full set of nodes reachable by one or
        // more edges. Reference names play no part.
        for (String s : g.nodes()) {
            Set<String> seen = new HashSet<>();
            Deque<String> dq = new ArrayDeque<>();
            dq.add(s);
            seen.add(s);

            while (!dq.isEmpty()) {
                String u = dq.poll();
                for (Reference e : g.outEdges(u)) {
                    String v = e.referencedEntity();
                    if (seen.add(v)) dq.add(v);
                }
            }
            // s is in seen from the start, so it is removed whether or not a cycle returns to it.
            // Pairs with s equal to t are skipped in any case.
            seen.remove(s); // remove self
            reachable.put(s, seen);
        }
        return reachable;
    }

    public MirroredDatabaseBody fromMirroringJson(String mirroringJson) throws JsonProcessingException {
        return objectMapper.readValue(mirroringJson, MirroredDatabaseBody.class);
    }

    public String toJson(ConfigureMirrorBody configureMirrorBody) throws JsonProcessingException {
            return objectMapper.writeValueAsString(configureMirrorBody);

    }

    /**
     * Parses a response string into a SemanticModelBody.
     */
    public SemanticModelBody fromSemanticModelBodyJson(String response) throws JsonProcessingException {
        return objectMapper.readValue(response, SemanticModelBody.class);
    }

    public PowerBiDocument fromSemanticModelJson(String semanticModelJson) throws JsonProcessingException {
        return objectMapper.readValue(semanticModelJson, PowerBiDocument.class);
    }


    public MirroringStatus fromMirroringStatusJson(String json) throws JsonProcessingException {
        Map<String, Object> item = objectMapper.readValue(json, new TypeReference<>() {
        });
        Map<String, Object> errorItem = (Map<String, Object>) item.get("error");
        // Same shape as extractLroStatus: status always, with code and message only when an error
        // object is present.
        return new MirroringStatus((String) item.get("status"), errorItem == null ? null : (String) errorItem.get("errorCode"),
                errorItem == null ? null : (String) errorItem.get("message"));
    }

    public List<DisplayFabricWorkspace> fromFabricWorkspaceJson(String response) throws JsonProcessingException {
        Map<String, Object> map = objectMapper.readValue(response, new TypeReference<>() {
        });
        Object value = map.get("value");
        List<DisplayFabricWorkspace> list = new ArrayList<>();

        // Same rules as the other display lists: items without displayName are dropped, and a
        // missing "value" gives an empty list.
        if (value instanceof List<?> allWorkspaces) {
            allWorkspaces.forEach(
                    item -> {
                        Map<String, Object> workspaceMap = (Map<String, Object>) item;
                        String name = (String) workspaceMap.get("displayName");
                        if (name != null) {
                            String id = (String) workspaceMap.get("id");
                            list.add(new DisplayFabricWorkspace(name, id));
                        }
                    });
        }
        return list;
    }
}
