/*
 * Holds the command-line options as public fields that JCommander fills from its @Parameter
 * annotations, each starting at the default shown. Flags declared as boolean take no value and
 * turn on when present. Options declared as Path, int or List are converted from the command-line
 * text by JCommander, and a conversion that fails stops parsing. The class has no checks between
 * options, so rules such as one option needing another are left to the code that reads these
 * fields.
 */
package io.seltatro.parser;

import com.beust.jcommander.Parameter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CompilerArgs {
    @Parameter(required = false)
    public List<Path> files = new ArrayList<>();

    @Parameter(names = "--push-fdl", description = "Push the fdl code to the tools endpoint after compiling suceeds."
    )
    public boolean pushFdl = false;

    @Parameter(names = "--partial", description = "Add (or replace) the given files with those that have already been pushed to Causal. " +
            "This allows you to compile a subset of files for your project, leaving everything else in place. " +
            "The files you specify will be added or replace the server-side files, which are stored locally " +
            "in the .causal/fdl directory. Can be combined with --push-fdl to do the same on the server."
    )
    public boolean partial = false;

    /**
     * Unlike most file options, these are raw strings rather than Paths, and the default List.of()
     * is an empty list when the flag is never given.
     */
    @Parameter(names = "--delete", description = "When using --partial. In addition to replacing the specified files, delete this file."+
            " May be used more than once on the command line."
    )
    public List<String> deletePartial = List.of();

    @Parameter(names="--typescript", description="Write the typescript module to the given file.")
    public Path typescriptFile = null;

    @Parameter(names="--ts-react-split", description =
            "EXPERIMENTAL: Intend for use with react server components. " +
                    "Write three typescript files, a base file, " +
                    "one for server components, and one for client components. " +
                    "The provided name is the base name and the server and client files will be suffixed with .server.ts and .client.ts"
    )
    public Path tsReactSplit = null;

    /**
     * Kept as a String rather than a Path, so callers receive the text exactly as typed.
     */
    @Parameter(names="--gql", description="Write the GraphQL schema definition to the given file.")
    public String gqlFile = null;

    @Parameter(names="--environment", description="The environment we are generating code for (only for Hive).")
    public String environmentId = null;

    @Parameter(names="--hive", description="File to write Hive warehouse ddl file. " +
            "Will emit Hive statements, unless --redshift-schema is specified, in which case redshift DDL is emitted")
    public String hiveFile = null;

    @Parameter(names="--redshift", description="File to write Redshift warehouse ddl file. " +
            "Will emit Redshift PSQL statements. You must also specify --redshift-schema.")
    public String redshiftFile = null;

    @Parameter(names="--snowflake", description="File to write Snowflake warehouse ddl file. " +
            "Will emit snowsql statements.")
    public String snowflakeFile = null;

    @Parameter(names="--redshift-schema", description="Defines the redshift external schema in which we should generate Causal external tables.")
    public String redshiftSchema = null;

    @Parameter(names="--java", description="Directory to write java code. Default is not to emit java.")
    public Path javaDirectory = null;

    @Parameter(names="--ruby", description="File to write ruby API code. Default is not to emit ruby.")
    public Path rubyFile = null;

    @Parameter(names = "--swift", description = "(alpha prerelase) Directory to write swift code for the iOS client. Default is not to emit swift.")
    public Path swiftDirectory = null;

    @Parameter(names = "--kotlin", description = "(alpha prerelease) Directory to write kotlin code for the Android client. Default is not to emit kotlin.")
    public Path kotlinDirectory = null;

    /**
     * Both server defaults come from Parser.getDefaultIngress() when a CompilerArgs is
     * constructed, so they start equal until one flag overrides its own.
     */
    @Parameter(names="--config-server", description="Use the given configuration server. (ONLY FOR CAUSAL DEBUGGING)")
    public String configServerURL = Parser.getDefaultIngress();

    @Parameter(names="--webhook-server", description="Use the given hook server. (ONLY FOR CAUSAL DEBUGGING)")
    public String hookServerURL = Parser.getDefaultIngress();

    @Parameter(names="--force-requery", description = "Force grabbing data from the configuration server. Die if we cannot connect.")
    public boolean forceRequery = false;

    @Parameter(names="--token", description="The authorization token with which to access data on Causal.")
    public String token = null;

    @Parameter( names = "--no-compatibility-check", description = "Don't check that the FDL is compatible with the current state of the data warehouse." )
    public boolean noCompatibilityCheck = false;

    @Parameter(names = "--warn", description = "Only warn on warn on warehouse compatibility checks, do not error out")
    public boolean warnOnly = false;

    @Parameter(names = "--no-control-check", description = "Only warn if the current control values are incompatible with the FDL file. Default is a compile error." )
    public boolean noControlCheck = false;

    @Parameter(names="--template", description="Name of a mustache file to expand.")
    public Path templateFile = null;

    @Parameter(names="--template-params", description="Name of json file to feed to the template in the 'params' context. " +
            "The file should contain a single JSON object, and the object's fields are available as top level variables in the template ")
    public Path templateParamFile = null;

    @Parameter(names="--template-out", description="Where the expanded template is written to. Default is standard out.")
    public Path templateOutFile = null;

    @Parameter(names="--tools-sql", description="Write the SQL script that uploads the fdl and its metadata to the tools database to the given file. Requires --environment.")
    public Path causalDbSQL = null;

    public boolean reformat = false;

    @Parameter(names="--gen-internal", description="For debugging purposes only. Generate the internal templates into the given directory")
    public Path genInternal = null;

    @Parameter(names="--load-dao",
            description = "For debugging purposes only. Compile and load the java data access objects.")
    public boolean loadDao = false;

    /**
     * A null default means no override is given here, leaving the class path choice to whoever
     * reads this field.
     */
    @Parameter(names="--compiler-classpath", description = "Where the Java system compiler gets the Causal runtime and dependencies when " +
            "compiling FDL java classes. Default is to use the current classpath, which is correct in most situations. " +
            "Same format as the -cp option to javac"
    )
    public String compilerClasspath = null;

    /**
     * Parsed as an int, so text like "abc" fails parsing instead of reaching this field; without
     * the flag it stays 14.
     */
    @Parameter(names = "--number-of-days-of-partitions",
            description = "This parameter controls the number of days to look back for partitions."
    )
    public int numberOfDaysOfPartitions = 14;

    /** The name EnvironmentQuery.mustache reads the number of days under. */
    public int getNumberOfDays() { return numberOfDaysOfPartitions; }

    @Parameter(names = "--version", description = "Print the compiler version and exit.")
    public boolean version = false;

    @Parameter(names = "--help", description = "Print this message.")
    public boolean showUsage = false;

}
