/*
 * Describes one column and translates its source data type into two target vocabularies: a sized
 * SQL column type string and a semantic type name. Both translations switch on dataType. Only
 * NUMBER also reads precision and scale to choose the semantic type. Two further checks classify a
 * column as binary or built-in.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record Column(
        String name,
        String label,
        String description,
        String dataType,
        Integer length,
        Integer precision,
        Integer scale,
        String relatedAttribute
) {
    private static final String SEMANTIC_DATATYPE_DOUBLE = "double";
    private static final String SEMANTIC_DATATYPE_DECIMAL = "decimal";

    /**
     * Missing sizes fall back to precision 38, scale 0 and length 8000, so NUMBER with precision
     * 10 and null scale gives decimal(10, 0), and VARCHAR with null length gives varchar(8000).
     * NUMBER with neither precision nor scale is floating, as its semantic type double, and gives
     * float.
     */
    public String dataLakeDataType() {
        int precisionValue = precision != null ? precision : 38;
        int scaleValue = scale != null ? scale : 0;
        int lengthValue = length != null ? length : 8000;

        // A String switch throws NullPointerException when dataType is null; any other unlisted
        // type falls through to varchar with the resolved length.
        return switch (dataType) {
            case "BLOB" -> "varbinary(" + lengthValue + ")";
            case "DATE" -> "date";
            case "TIMESTAMP" -> "datetime2";
            case "NUMBER" -> precision == null && scale == null ? "float" : "decimal(" + precisionValue + ", " + scaleValue + ")";
            case "VARCHAR" -> "varchar(" + lengthValue + ")";
            case "CLOB" -> "nvarchar(max)";
            case "BOOLEAN" -> "bit";
            case "UUID" -> "uniqueidentifier";
            default -> "varchar(" + lengthValue + ")";
        };
    }

    /**
     * Detects the decimal field or double decimal depending on precision and scale values
     *
     * @return "decimal" if fixed scale and precision, "double" if floating precision and scale, "int64" if fixed scale for integer values
     */
    private String convertNumberToSemanticDataType() {
        // Null precision is treated as floating, so the result is double before scale is even
        // read.
        if (precision == null) {
            return SEMANTIC_DATATYPE_DOUBLE;
        }

        // Integer case: precision 10 and scale 0 give int64, while precision 20 gives decimal,
        // because 18 digits always fit a signed 64-bit integer and 19 may not. With a positive
        // scale, precision 12 and scale 2 give double, but scale 6 gives decimal.
        if (scale == null || scale == 0) {
            return precision <= 18 ? "int64" : SEMANTIC_DATATYPE_DECIMAL;
        } else if (scale > 0) {
            // Double if precision and scale are small enough
            return precision <= 15 && scale <= 4 ? SEMANTIC_DATATYPE_DOUBLE : SEMANTIC_DATATYPE_DECIMAL;
        }

        // Reached only when scale is negative, which maps to double.
        return SEMANTIC_DATATYPE_DOUBLE;
    }

    /**
     * Unlike dataLakeDataType, unlisted types map to automatic here. DATE and TIMESTAMP both
     * become dateTime, and UUID is exposed as string.
     */
    public String semanticDataType() {
        return switch (dataType) {
            case "TIMESTAMP" -> "dateTime";
            case "DATE" -> "dateTime";
            case "NUMBER" -> convertNumberToSemanticDataType();
            case "VARCHAR" -> "string";
            case "CLOB" -> "string";
            case "BLOB" -> "binary";
            case "BOOLEAN" -> "boolean";
            case "UUID" -> "string";
            default -> "automatic";
        };
    }

    public boolean isBinaryAttribute() {
        return "BLOB".equals(dataType);
    }

    /**
     * The prefixes B_, FP_, FS_ and FD_ mark built-in columns; a null name throws
     * NullPointerException.
     */
    public boolean isBuiltinAttribute() {
        return name.startsWith("B_") || name.startsWith("FP_") || name.startsWith("FS_") || name.startsWith("FD_");
    }
}
