package com.belvotro.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonMiniTest {

    @Test
    void nestedValuesWithEscapesAndNumbersRoundTrip() {
        String json = "{\"b\":[1,-2.50,1E+3,12345678901234567890,true,false,null],"
                + "\"a\":{\"s\":\"q\\\"\\\\/\\n\\t\\u00e9\\u0001\"},\"e\":[]}";
        Object parsed = JsonMini.parse(" \n" + json.replace(",", " ,\t") + " ");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) parsed;
        assertEquals(List.of("b", "a", "e"), List.copyOf(map.keySet()));
        assertEquals(1L, ((List<?>) map.get("b")).get(0));
        assertEquals(new BigDecimal("-2.50"), ((List<?>) map.get("b")).get(1));
        assertEquals("q\"\\/\n\té\u0001", ((Map<?, ?>) map.get("a")).get("s"));
        String written = JsonMini.writeCompact(parsed);
        assertEquals(parsed, JsonMini.parse(written));
        assertEquals(json.substring(0, json.indexOf("\"a\"")), written.substring(0, written.indexOf("\"a\"")));
    }

    @Test
    void malformedTextAndUnknownTypesThrow() {
        for (String bad : List.of("", "{", "{\"a\" 1}", "[1,]", "\"open", "\"\\x\"", "01", "tru", "{} x", "{1:2}")) {
            assertThrows(IllegalArgumentException.class, () -> JsonMini.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> JsonMini.writeCompact(List.of(new Object())));
    }
}
