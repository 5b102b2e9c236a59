/*
 * Holds one entity's metadata and resolves display labels and descriptions for the entity and its
 * columns per view type. The view type GD reads the entity and its attributes directly. Any other
 * view type looks up the physical table whose tableType matches. Column labels are first rewritten
 * for prefixed or specific built-in names, and only then is the view-specific lookup done.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public record Entity(
    String name,
    String label,
    String description,
    String documentation,
    String idAttribute,
    List<Attribute> attributes,
    List<PhysicalTable> physicalTables,
    Set<Reference> toReferences,
    Set<Reference> ambiguousReferences

) {
    /**
     * Returns the first table whose tableType equals viewType. With no match, orElseThrow raises
     * NoSuchElementException. getPkColumnLabelByViewType turns that into null, while the label and
     * description getters let it propagate.
     */
    public PhysicalTable getPhysicalTableByViewType(String viewType) {
        return physicalTables
                .stream()
                .filter(table -> table.tableType().equals(viewType))
                .findFirst()
                .orElseThrow();
    }

    public String getSemanticLabelByViewType(String viewType) {
        return "GD".equals(viewType) ? this.label() : getPhysicalTableByViewType(viewType).label();
    }

    public String getSemanticDescriptionByViewType(String viewType) {
        return "GD".equals(viewType) ? this.semanticDescription() : getPhysicalTableByViewType(viewType).description();
    }

    /**
     * Name rules run before the view type is checked, so a column FP_CUSTOMER labelled Customer
     * becomes Customer (Foreign Publisher) in every view.
     */
    public String getColumnSemanticLabelByViewType(String viewType, Column column) {
        if (column.name().startsWith("FP_")) {
            return column.label() + " (Foreign Publisher)";
        }
        if (column.name().startsWith("FS_")) {
            return column.label() + " (Foreign Source Id)";
        }
        if (column.name().startsWith("FD_")) {
            return column.label() + " (Foreign Display Name)";
        }

        if (column.name().equals("B_OLDSDPK")) {
            return "Previous " + column.label();
        }

        if (column.name().equals("B_CONFIRMEDSDPK")) {
            return "Confirmed " + column.label();
        }

        if (column.name().equals("B_DUPSMERGETARGET")) {
            return "Duplicate Merge Target " + column.label();
        }

        if (column.name().equals("B_COPIEDFROM")) {
            return "Copied From " + column.label();
        }

        if (column.name().equals("B_ORIGINALSDPK")) {
            return "Original " + column.label();
        }

        if (column.name().equals("B_ORIGINALCONFIRMEDSDPK")) {
            return "Original Confirmed " + column.label();
        }

        // In GD, the label of the attribute named by relatedAttribute wins; with no matching
        // attribute, as for a null relatedAttribute, the column's own label is kept.
        if ("GD".equals(viewType)) {
            Attribute attr = this.attributes()
                    .stream()
                    .filter(a -> a.name().equals(column.relatedAttribute()))
                    .findFirst()
                    .orElse(null);
            return attr != null ? attr.label() : column.label();
        }
        return column.label();
    }

    /**
     * Uses the same GD attribute lookup and prefers the attribute's documentation over its
     * description. A matched attribute with both null yields null rather than the column
     * description.
     */
    public String getColumnSemanticDescriptionByViewType(String viewType, Column column) {
        if ("GD".equals(viewType)) {
            Attribute attr = this.attributes()
                    .stream()
                    .filter(a -> a.name().equals(column.relatedAttribute()))
                    .findFirst()
                    .orElse(null);
            if (attr != null) {
                return attr.documentation() != null ? attr.documentation() : attr.description();
            }
        }
        return column.description();
    }

    /**
     * Finds the column in the view's table whose relatedAttribute equals roleName, and returns
     * null if the table or the column is missing. A null roleName throws NullPointerException.
     */
    public String getPkColumnLabelByViewType(String viewType, String roleName) {
        try {
            Column col = getPhysicalTableByViewType(viewType).columns()
                    .stream()
                    .filter(c -> roleName.equals(c.relatedAttribute()))
                    .findFirst()
                    .orElse(null);

            return col != null ? col.label() : null;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Documentation takes precedence over description; the GD view uses this for the entity
     * description.
     */
    public String semanticDescription() {
        if (documentation != null) {
            return documentation;
        }

        return description;
    }
}
