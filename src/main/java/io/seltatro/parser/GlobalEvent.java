/*
 * Models an abstract event from the DSL. At code generation it registers a callback that writes a
 * Java file named after the event, containing the namespace's package line and then the text from
 * generateInterface. It also exposes the event's grammar context, its package, a snake-case view
 * name and a copy of the columns from instantiatedAt().
 */
package io.seltatro.parser;

import io.seltatro.antlr.FeatureDLParser;
import io.seltatro.mustache.AbstractEvent;
import io.seltatro.mustache.FeatureColumn;

import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GlobalEvent extends ParserEvent implements ObjectWithPath, AbstractEvent {
    private final FeatureDLParser.EventDefinitionContext m_context;

    GlobalEvent(Parser parser, FeatureDLParser.EventDefinitionContext ctx,
                FeatureDLParser.DescriptionContext description) throws ParseError {
        super(parser, ctx);
        m_context = ctx;
    }

    @Override
    public void generateDataAccessObjects(CodeGenerator generator) {
        super.generateDataAccessObjects(generator);
        // The callback runs later with the output directory and returns the written path;
        // try-with-resources closes the writer even when writing fails.
        generator.onGenerate((Path outputDirectory) -> {
            Path path = outputDirectory.resolve(getEventName() + ".java");
            try (FileWriter classFile = new FileWriter(path.toFile())) {
                classFile.write("package ");
                classFile.write(getParser().getNamespace());
                classFile.write(";\n\n");
                generateInterface(classFile);
            }
            return path;
        });
    }

    public String getPackage() {
        return this.getParser().getNamespace();
    }


    public FeatureDLParser.EventDefinitionContext getContext() {
        return m_context;
    }

    public String getEventViewName() {
        // The name comes from passing the event name through Parser.toSnakeCase.
        return Parser.toSnakeCase(getEventName());
    }

    GlobalEvent getGlobalEvent() {
        return this;
    }

    @Override
    boolean isAbstract() {
        return true;
    }

    @Override
    public String getMyPath() {
        return getEventName();
    }

    public List<FeatureColumn> getDerivedColumns() {
        // Returns a new list, so callers can change it without affecting what instantiatedAt()
        // returned.
        return new ArrayList<>(instantiatedAt());
    }
}
