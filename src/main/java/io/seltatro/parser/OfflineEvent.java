/*
 * Models a concrete event definition that can build runtime records and be checked against a
 * warehouse table. During code generation it registers two source files, an interface named after
 * the event and an `<event>Impl` class rendered from a template. After compilation it loads that
 * class and caches its no-argument constructor. `makeEventRecord` depends on that cache, so
 * generation and compilation must run first. Separately, each field's ORC type is compared with
 * the matching warehouse columns, and bad partitions go either to an ETL callback that keeps
 * usable partitions or to a compiler callback that reports errors.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.parser.http.model.WarehouseField;
import io.seltatro.parser.http.model.WarehouseTable;
import io.seltatro.runtime.ApiException;
import io.seltatro.runtime.EventRecord;

import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.orc.TypeDescription;

public class OfflineEvent extends ParserEvent implements ObjectWithPath
{
    private Class<?> m_recordClass;
    private Constructor<?> m_recordClassConstructor;
    private final String m_fullQualifiedClassName;
    private final FeatureDLParser.EventDefinitionContext m_context;
   
    @SuppressWarnings("initialization")
    OfflineEvent(Parser parser, FeatureDLParser.EventDefinitionContext ctx, FeatureDLParser.DescriptionContext description) throws ParseError
    {
        super(parser, ctx);
        this.m_context = ctx;
        // Post-increment of the parser's shared counter gives each constructed event a distinct
        // index in construction order: the first gets 0, the next 1, and so on.
        this.m_globalIndex = parser.m_globalEventCounter++;
        // Must name the class written by the second generate callback, because `onCompile` loads
        // it by this name; e.g. namespace "a.b" and event "Click" give "a.b.ClickImpl".
        this.m_fullQualifiedClassName = this.m_parser.m_namespace+"." + this.avroTypeName();
    }

    public String avroTypeName() {
        return getEventName() + "Impl";
    }
    
    @Override
    public String avroRecordTypeName() {
        // The Avro record type name is the generated implementation class's qualified name, so the
        // two stay in step.
        return this.m_fullQualifiedClassName;
    }
    
    @Override
    public void generateDataAccessObjects(CodeGenerator cg) {
        super.generateDataAccessObjects(cg);

        cg.onGenerate(outputDirectory -> {
            Path path = outputDirectory.resolve(this.getEventName() + ".java");

            // try-with-resources closes the writer even if interface generation throws.
            try (FileWriter classFile = new FileWriter(path.toFile())) {
                classFile.write("package ");
                classFile.write(this.getParser().getNamespace());
                classFile.write(";\n\n");
                this.generateInterface(classFile);
            }

            return path;
        });

        cg.onGenerate(outputDirectory -> {
            Path path = outputDirectory.resolve(this.avroTypeName() + ".java");

            try (FileWriter classFile = new FileWriter(path.toFile())) {
                classFile.write("package ");
                classFile.write(this.getParser().getNamespace());
                classFile.write(";\n\n");

                // The template is rendered with this event as its context object.
                eventImplTemplate.execute(this, classFile);
            }

            return path;
        });

        cg.onCompile(cl -> {
                this.m_recordClass = cl.loadClass(this.m_fullQualifiedClassName);
                this.m_recordClassConstructor = this.m_recordClass.getDeclaredConstructor();
                // Allows `makeEventRecord` to invoke the constructor even when the generated class
                // does not make it public.
                this.m_recordClassConstructor.setAccessible(true);
            });
    }

    @Override boolean isAbstract()
    {
        return false;
    }

    public EventRecord makeEventRecord(long eventTime, String eventId, ObjectNode args)
        throws ApiException 
    {
        EventRecord result;
        try {
            result = (EventRecord) this.m_recordClassConstructor.newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures are a server-side problem, hence 500, unlike the 400 used for
            // bad input below.
            throw new ApiException(500, "Error making event record.", e);
        }

        // Implicit outputs are filled before the declared inputs.
        this.setImplicitOutputs(result, eventTime, eventId);

        // Args not named by any input are ignored. An input missing from the JSON falls back to
        // its declared default, otherwise to its type's default value. An explicit JSON null is
        // not missing: Jackson returns a NullNode, which goes to `pojoFromJackson`.
        for (ParserEvent.EventInput input : this.getInputs()) {
            JsonNode arg = args.get(input.getName());
            if (arg != null) {
                try {
                    result.put(input.getAvroIndex(), input.m_type.pojoFromJackson(arg));
                }
                catch (ParseErrorNoContext e) {
                    // The message names the failing slot, e.g. "Error parsing Click.url: "
                    // followed by the conversion error.
                    throw new ApiException(400, "Error parsing " + this.getEventName() + "." + input.getName() + ": " + e.getMessage(), e);
                }
            } else if (input.hasDefault()) {
                result.put(input.getAvroIndex(), input.m_default);
            } else {
                result.put(input.getAvroIndex(), input.m_type.defaultPojo());
            }
        }

        return result;
    }

    public String getPackage() {
        return this.getParser().getNamespace();
    }

    @Override boolean isOfflineEvent()
    {
        return true;
    }

    public FeatureDLParser.EventDefinitionContext getContext()
    {
        return m_context;
    }

    public String getEventViewName() {
        return Parser.toSnakeCase(this.getEventName());
    }

    @Override
    public String getMyPath() {
        return this.getEventName();
    }
    
    /**
     * The ETL callback is seeded with the candidate partitions, and its result replaces
     * `m_hivePartitions`. That field stays null until this runs.
     */
    void setPartitions(ArrayList<Parser.HivePartition> partitions, WarehouseTable table) {
        ParserContext.EtlInvalidPartitionsCallback CB = new ParserContext.EtlInvalidPartitionsCallback(partitions);
        this.forInvalidPartitions(table, CB);
        this.m_hivePartitions = CB.getResult();
    }

    public List<ArrayList<Parser.HivePartition>> getPartitions() {
        return Parser.segmentPartitions(this.m_hivePartitions);
    }
    
    private ArrayList<Parser.HivePartition> m_hivePartitions = null;

    public void checkOfflineEvent(WarehouseTable table, List<ParseError> errors, List<BrokenPartition> brokenPartitions)
    {
        // The caller's error and broken-partition lists are handed to the callback, together with
        // the event name and table.
        ParserContext.CompilerInvalidPartitionsCallback CB = new ParserContext.CompilerInvalidPartitionsCallback(this.getEventName(), table, errors, brokenPartitions);
        this.forInvalidPartitions(table, CB);
    }
    
    private void forInvalidPartitions(WarehouseTable table, ParserContext.InvalidPartitionCallback cb) {
        for (ParserEvent.EventField eventField : this.getFields()) {
            TypeDescription expectedType = TypeDescription.fromString(eventField.getOrcType());
            // Problems in an imported field are located at the importing definition rather than at
            // this event.
            ParserRuleContext context = (eventField.getImportedFrom() == null ? this : eventField.getImportedFrom()).getRuleContext();

            String fieldName = eventField.getColumnName();
            // Columns are matched by exact, case-sensitive name. A field with no matching column
            // is skipped, and each duplicate match is checked.
            for (WarehouseField field : table.getFields()) {
                if (field.getName().equals(fieldName)) {
                    ParserContext.forInvalidPartitions(field, expectedType, context, cb);
                }
            }
        }
    }

    
}
