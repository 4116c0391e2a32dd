package com.belvotro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import org.junit.jupiter.api.Test;

class NativeJsonTest {

    @Test
    void requestJsonEscapesTextWritesNullAttributesAndBase64Content() {
        TransformRequest request = TransformRequest.builder("a\"b\\c\nd\te\u0001é",
                        BelvoTroDocument.fromText("hi", "text/plain", Map.of("charset", "UTF-8")))
                .headers(BelvoTroDocument.fromBytes(new byte[] {0, -1}, "application/octet-stream"))
                .addVariable("v", BelvoTroDocument.fromText("{}", "application/json"))
                .addPrivilege("Resource")
                .addResource("r.txt", "x")
                .build();
        assertEquals("{\"script\":\"a\\\"b\\\\c\\nd\\te\\u0001é\","
                + "\"payload\":{\"mimeType\":\"text/plain\",\"properties\":{\"charset\":\"UTF-8\"},\"contentBase64\":\"aGk=\"},"
                + "\"attributes\":null,"
                + "\"headers\":{\"mimeType\":\"application/octet-stream\",\"properties\":{},\"contentBase64\":\"AP8=\"},"
                + "\"variables\":[{\"name\":\"v\",\"value\":{\"mimeType\":\"application/json\",\"properties\":{},\"contentBase64\":\"e30=\"}}],"
                + "\"privileges\":[\"Resource\"],\"resources\":{\"r.txt\":\"x\"}}",
                NativeJson.serializeTransformRequest(request));
    }
}
