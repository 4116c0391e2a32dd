/*
 * Validates the bundle named by the first argument, printing each validation message to standard
 * error and exiting with status 1 if any is reported, then loads it and runs one transform in an
 * engine that is closed afterwards. With a second argument, that file's bytes become the input
 * document, typed by the bundle's input MIME type. Without one, the bundle's own sample request is
 * run.
 */
import com.belvotro.BelvoTroDocument;
import com.belvotro.BelvoTroEngine;
import com.belvotro.TransformRequest;
import com.belvotro.bundle.BelvoTroBundleValidationResult;
import com.belvotro.bundle.BelvoTroMappingBundle;
import com.belvotro.bundle.BelvoTroMappingBundleLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Validates, loads and runs a mapping bundle, on its sample input or on a payload file:
 * java -cp target/classes examples/RunBundle.java examples/bundle [payload-file]
 */
public final class RunBundle {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: RunBundle <bundle> [payload-file]");
            // Exit status 2 marks a usage error, kept apart from status 1 for an invalid bundle.
            System.exit(2);
        }
        Path source = Path.of(args[0]);
        BelvoTroBundleValidationResult validation = BelvoTroMappingBundleLoader.validate(source);
        if (!validation.isValid()) {
            validation.messages().forEach(System.err::println);
            System.exit(1);
        }
        BelvoTroMappingBundle bundle = BelvoTroMappingBundleLoader.load(source);
        try (BelvoTroEngine engine = new BelvoTroEngine()) {
            System.out.println("engine: " + engine.nativeVersion());
            // A supplied payload goes through createRequest with nulls and an empty variable list
            // for the other request parts.
            TransformRequest request = args.length > 1
                    ? bundle.createRequest(BelvoTroDocument.fromBytes(Files.readAllBytes(Path.of(args[1])),
                            bundle.metadata().inputMime()), null, null, List.of(), null)
                    : bundle.sampleRequest();
            BelvoTroDocument output = engine.transformDocument(request);
            System.out.println("output: " + output.mimeType());
            System.out.println(output.text());
        }
    }
}
