package io.seltatro.parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manage code generation.
 *
 * The idea is that we may generate code from a number of
 * sources. Each source is registered with onGenerate. At the
 * end, if there are any users of the generated classes,
 *    that have called onCompile,
 * we compile and create a classloader within
 *    which we  instaniate things.
 */
public class CodeGenerator {
    /** We're going to eval some java code. Allow dependencies to be set
     * outside the class path and provide an override.
     */
    public static void setClasspath(String compilerClasspath) {
        // Must be set before compile() runs, since compile reads it then.
        m_classPath = compilerClasspath;
    }

    /** The class path handed to the system compiler */
    private static String m_classPath = System.getProperty("java.class.path");

    /** Interface for generators.
     *
     * We generate source code, compile it,
     * and then call the given consumers
     * to hook up to the generated data. */
    public interface Generator {
        /** Generate source into the given directory.
         * return the path to a single java file to compile
         * that contains our code */
        Path apply(Path outputDirectory) throws IOException;
    }

    /** Interface for code consumers. */
    public interface CodeConsumer {
        /** Call this with your bytecode classloader. */
        void apply(ClassLoader loader) throws ReflectiveOperationException;
    }

    CodeGenerator(String namespace, CodeGenerator parent) {
        try {
            Path tempDir = Files.createTempDirectory("causal");
            // The namespace becomes the package directory, e.g. "a.b" gives src/a/b.
            m_dir = tempDir.resolve("src").resolve(namespace.replace(".", "/"));
            Files.createDirectories(m_dir);
            m_outDir = tempDir.resolve("bin");
            Files.createDirectories(m_outDir);
            // Every temp tree is recorded so the shutdown hook can remove it at exit.
            tempDirs.add(tempDir);
            m_parent = parent;
        } catch (IOException e) {
            throw new RuntimeException("Unable to access temp directory", e);
        }
    }

    static final ArrayList<Path> tempDirs = new ArrayList<>();

    static {
        /* At exit delete all the temp dirs */
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (Path p : tempDirs) {
                    try {
                        // Paths are deleted deepest first (reverse order) so each directory is
                        // already empty when its own delete runs.
                        Files.walk(p)
                                .sorted(Comparator.reverseOrder())
                                .map(java.nio.file.Path::toFile)
                                .forEach(File::delete);
                    } catch (IOException e) {
                        logger.error("Error deleting temp dir " + p.toString(), e);
                    }
                }
            }
        });
    }

    private final Path m_dir;
    private Path m_outDir;
    private final CodeGenerator m_parent;

    /** Call the generators to generate code, and then compile it.
     *
     * The classes will be made available to the call
     * back given to oncompile. */

    public void compile() {
        // With no consumers nothing is generated or compiled, and the loader falls back to this
        // class's own loader so getClassLoader never returns null afterwards.
        if (m_consumers.isEmpty()) {
            /* If nobody wants us, we shouldn't be run. */
            m_loader = CodeGenerator.class.getClassLoader();
            m_state = State.Done;
            return;
        }
        try {
            m_state = State.Generating;
            /* run each generator into a scratch directory */
            ArrayList<Path> sourcePaths = new ArrayList<>();
            for (Generator gen : m_generators) {
                Path source = gen.apply(m_dir);
                // A generator may return null to contribute nothing to this compile.
                if (source != null) {
                    sourcePaths.add(source);
                }
            }
            m_state = State.Compiling;
            /* Use the system compiler to generate class files */
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            ArrayList<String> args = new ArrayList<>();
            args.add("-d");
            args.add(m_outDir.toString()); // -d outDir
            if (m_parent != null && m_parent.m_outDir != null) {
                /* We depend on other generated source code! */
                args.add("-cp");
                // The parent's output directory is appended so sources here can refer to classes
                // the parent generated, joined with the platform's path separator.
                args.add(m_classPath + File.pathSeparator + m_parent.m_outDir.toString());
            } else {
                args.add("-cp");
                args.add(m_classPath);
            }
            for (Path p : sourcePaths) {
                args.add(p.toString());
            }
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            logger.debug("Calling system compiler: " + String.join(" ", args));
            // Compiler diagnostics go to a buffer so they can be put into the exception message; a
            // null return from getSystemJavaCompiler, as on a runtime without a compiler, would
            // fail here.
            int status = compiler.run(null, System.out, err,
                    args.toArray(new String[args.size()]));
            if (status != 0) {
                throw new RuntimeException("Unable to call system compiler:" + err.toString());
            }
            if (logger.isDebugEnabled()) {
                try (var walk = Files.walk(m_outDir)) {
                    walk.forEach((Path file) -> {
                        if (file.toString().endsWith(".class")) {
                            logger.debug("Generated class file: " + file);
                        }
                    });
                }
            }
            URL url = m_outDir.toUri().toURL();
            // Chaining to the parent's loader lets classes here resolve the parent's generated
            // classes; the parent must have compiled first or its loader is still null.
            ClassLoader parent = (m_parent != null) ? m_parent.getClassLoader()
                    : CodeGenerator.class.getClassLoader();
            logger.debug("loading classes from: " + url + " parent: " + parent);
            m_loader = new URLClassLoader(new URL[] {url}, parent);
            // State becomes Done before the consumers run, so an onCompile call made from inside a
            // consumer runs at once instead of being queued and never called.
            m_state = State.Done;
            /* Load them into the class loader! */
            for (CodeConsumer consumer : m_consumers) {
                try {
                    consumer.apply(m_loader);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Error loading generated classes", e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("IO Error generating code", e);
        }
    }

    /**
     * Writes all source, parent chain first, into one directory without compiling; generators run
     * again, so their output must be repeatable.
     */
    public void emitSource(Path outputDirectory) throws IOException {
        if (m_parent != null) {
            m_parent.emitSource(outputDirectory);
        }
        for (Generator gen : m_generators) {
            gen.apply(outputDirectory);
        }
    }

    public ClassLoader getClassLoader() { return m_loader; }

    public void onGenerate(Generator generator) {
        // Generators must all be registered before compile() starts, since compile reads the list
        // only once.
        if (m_state != State.Open) {
            throw new RuntimeException("Cant call onGenerate after compiling has started");
        }
        m_generators.add(generator);
    }

    /** Call the provided callback with the class loader */
    public void onCompile(CodeConsumer callback) {
        // Before Done the callback is queued for compile(); afterwards it runs at once, and errors
        // are thrown as compile() throws them.
        if (m_state != State.Done) {
            // Deferred until compile() has loaded the classes.
            m_consumers.add(callback);
        } else {
            try {
                callback.apply(m_loader);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error loading generated classes", e);
            }
        }
    }

    /**
     * Moves only forward: Open, Generating, Compiling, Done.
     */
    enum State {
        Open,       /* onGenerate accepted */
        Generating, /* We've run compile */
        Compiling,  /* We've run the compiler */
        Done        /* We've loaded in all the classes */
    }

    State m_state = State.Open;
    ArrayList<CodeConsumer> m_consumers = new ArrayList<>();
    private ClassLoader m_loader = null;
    private ArrayList<Generator> m_generators = new ArrayList<>();
    private static final Logger logger = LoggerFactory.getLogger(CodeGenerator.class);
}
