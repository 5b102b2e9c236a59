/*
 * How the DM data model is read into entities, references and semantic types and labels.
 */
package com.drarara.fabric.sdp.dm_fabric_cli;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarara.fabric.sdp.dm_fabric_cli.client.DmMapperService;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Column;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Entity;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Reference;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Builds DmMapperService directly, without Spring, and feeds it data model JSON written inline. It
 * checks three things: how Entity splits references into plain and ambiguous ones, how a Column's
 * DM type, length, precision and scale map to a semantic type and a data-lake type, and which
 * label or description an entity or column shows for the GD and MD view types.
 */
class DmMapperServiceTest {

    final DmMapperService mapper = new DmMapperService();

    static String reference(String name, String from, String to) {
        return "{\"name\":\"" + name + "\",\"mandatory\":false,\"referencedEntity\":{\"name\":\"" + from
                + "\",\"roleName\":\"Id\"},\"referencingEntity\":{\"name\":\"" + to + "\"}}";
    }

    /**
     * Always declares entities A and B, in that order, so get(0) is A and get(1) is B. References
     * may name C, which is not in the entity list.
     */
    List<Entity> read(String... references) throws Exception {
        return mapper.fromEntityJsonArray("{\"references\":[" + String.join(",", references) + "],\"entities\":["
                + "{\"name\":\"A\",\"idAttribute\":\"Id\"},{\"name\":\"B\",\"idAttribute\":\"Id\"}]}");
    }

    @Test
    void referencesAreAmbiguousOnlyWhenTwoPathsJoinTheSameEntities() throws Exception {
        // Chain A–B, B–C: only one path joins A and B, so A keeps ab as a normal reference and has
        // no ambiguous ones.
        List<Entity> chain = read(reference("ab", "A", "B"), reference("bc", "B", "C"));
        assertThat(chain.get(0).toReferences()).containsExactly(new Reference("ab", false, "B", "Id"));
        assertThat(chain.get(0).ambiguousReferences()).isEmpty();

        // Triangle A–B, B–C, A–C: B can reach C both directly and through A. All three references
        // count as ambiguous, and only bc stays as B's reference.
        List<Entity> triangle = read(reference("ab", "A", "B"), reference("bc", "B", "C"), reference("ac", "A", "C"));
        // Names are collected into a set, so the check ignores order and repeats.
        assertThat(triangle.get(1).ambiguousReferences().stream().map(Reference::name).collect(Collectors.toSet()))
                .containsExactlyInAnyOrder("ab", "bc", "ac");
        assertThat(triangle.get(1).toReferences()).extracting(Reference::name).containsExactly("bc");
    }

    @Test
    void columnTypesMapToSemanticAndLakeTypes() {
        // NUMBER with scale 0 maps to int64 and keeps its precision in the lake type, so precision
        // 10 gives decimal(10, 0).
        assertThat(column("NUMBER", null, 10, 0)).containsExactly("int64", "decimal(10, 0)");
        // A precision of 20 with no scale gives semantic type decimal, and the missing scale is
        // written as 0.
        assertThat(column("NUMBER", null, 20, null)).containsExactly("decimal", "decimal(20, 0)");
        // A non-zero scale gives double while the lake type keeps decimal(12, 2).
        assertThat(column("NUMBER", null, 12, 2)).containsExactly("double", "decimal(12, 2)");
        // NUMBER with no precision at all falls back to double and float.
        assertThat(column("NUMBER", null, null, null)).containsExactly("double", "float");
        // VARCHAR with no length becomes varchar(8000).
        assertThat(column("VARCHAR", null, null, null)).containsExactly("string", "varchar(8000)");
        assertThat(column("TIMESTAMP", null, null, null)).containsExactly("dateTime", "datetime2");
        // The BLOB length carries into the lake type: 16 gives varbinary(16).
        assertThat(column("BLOB", 16, null, null)).containsExactly("binary", "varbinary(16)");
        // XML has no mapping of its own: semantic type automatic and lake type varchar(8000).
        assertThat(column("XML", null, null, null)).containsExactly("automatic", "varchar(8000)");
    }

    /**
     * Returns the semantic type first and the data-lake type second. Name and label are both "C",
     * and only type, length, precision and scale vary.
     */
    static List<String> column(String type, Integer length, Integer precision, Integer scale) {
        Column column = new Column("C", "C", null, type, length, precision, scale, null);
        return List.of(column.semanticDataType(), column.dataLakeDataType());
    }

    @Test
    void labelsAndDescriptionsComeFromAttributesInTheGdView() throws Exception {
        // The entity has a label, a description and a documentation text, one attribute Id
        // labelled Key, and one MD physical table E_MD.
        Entity entity = mapper.fromEntityJsonArray("{\"references\":[],\"entities\":[{\"name\":\"E\",\"label\":\"Entity\","
                + "\"description\":\"plain\",\"documentation\":\"documented\",\"idAttribute\":\"Id\","
                + "\"attributes\":[{\"name\":\"Id\",\"label\":\"Key\",\"description\":\"key text\"}],"
                + "\"physicalTables\":[{\"name\":\"E_MD\",\"label\":\"Master\",\"description\":\"md text\",\"tableType\":\"MD\"}]}]}")
                .get(0);
        // Column ID is tied to attribute Id and has its own description, "column text".
        Column id = new Column("ID", "Id", "column text", "NUMBER", null, null, null, "Id");
        // FP_ID is also tied to attribute Id but has no description.
        Column publisher = new Column("FP_ID", "Id", null, "VARCHAR", null, null, null, "Id");

        assertThat(entity.getSemanticLabelByViewType("GD")).isEqualTo("Entity");
        // For GD the entity description is taken from documentation, not from description.
        assertThat(entity.getSemanticDescriptionByViewType("GD")).isEqualTo("documented");
        // For MD the label comes from the physical table whose tableType is MD.
        assertThat(entity.getSemanticLabelByViewType("MD")).isEqualTo("Master");
        assertThat(entity.getColumnSemanticLabelByViewType("GD", id)).isEqualTo("Key");
        // For MD the column keeps its own label, Id, instead of the attribute label, Key.
        assertThat(entity.getColumnSemanticLabelByViewType("MD", id)).isEqualTo("Id");
        assertThat(entity.getColumnSemanticDescriptionByViewType("GD", id)).isEqualTo("key text");
        // FP_ID is labelled with the attribute name plus " (Foreign Publisher)" and counts as a
        // builtin attribute.
        assertThat(entity.getColumnSemanticLabelByViewType("GD", publisher)).isEqualTo("Id (Foreign Publisher)");
        assertThat(publisher.isBuiltinAttribute()).isTrue();
    }
}
