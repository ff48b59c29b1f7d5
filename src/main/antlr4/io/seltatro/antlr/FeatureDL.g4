// FeatureDL (FDL): GraphQL-style syntax for feature, event and type definitions.
// The FDL rules come first; the GraphQL rules after them supply values, types,
// directives and names. Commas and '#' comments are skipped like white space.
grammar FeatureDL;

// ---------------------------------------------------------------- FDL

// The only rule that ends with EOF: fdlTypeDefinition and featureDefinition are
// also used as entry points for the texts that the parser builds itself.
fdlDocument
    : namespaceDeclaration? (fdlTypeDefinition | eventDefinition | featureDefinition)* EOF
    ;

fdlTypeDefinition: fdlObjectTypeDefinition | fdlEnumTypeDefinition;

namespaceDeclaration: 'namespace' stringValue;

argumentsWithDefault: '(' argumentWithDefault+ ')';

argumentWithDefault: name ':' type_ defaultValue?;

fdlObjectTypeDefinition: description? 'type' name directives? objFieldsDefinition;

fdlEnumTypeDefinition: description? 'enum' name directives? fdlEnumValuesDefinition;

fdlEnumValuesDefinition: '{' fdlEnumValueDefinition+ '}';

fdlEnumValueDefinition: description? enumValue directives?;

// A definition without a name is the session block.
featureDefinition
    : description? (featureModifier? 'feature' name | 'session') directives?
      '{' (importSection | argsSection | outputSection | eventDefinition | pluginDefinition)* '}'
    ;

featureModifier: 'abstract';

importSection: 'import' name;

argsSection: 'args' argFieldsDefinition;

outputSection: 'output' outFieldsDefinition;

argFieldsDefinition: '{' fdlFieldDefinition* '}';

fdlFieldDefinition: description? name ':' type_ defaultValue? directives?;

outFieldsDefinition: '{' fdlFieldDefinition* '}';

objFieldsDefinition: '{' objFieldDefinition* '}';

objFieldDefinition: description? name ':' type_ directives?;

containsFeatures: name+;

eventDefinition
    : description? offlineKeyword? 'event' name directives?
      '{' (importSection | fdlFieldDefinition | pluginDefinition)* '}'
    ;

offlineKeyword: 'offline';

pluginDefinition: description? 'plugin' pluginType? outFieldsDefinition;

pluginType: 'java' stringValue;

scope: name;

// ---------------------------------------------------------------- GraphQL

selectionSet: '{' selection+ '}';

selection: field | fragmentSpread | inlineFragment;

field: alias? name arguments? directives? selectionSet?;

arguments: '(' argument+ ')';

argument: name ':' value;

alias: name ':';

fragmentSpread: '...' fragmentName directives?;

fragmentDefinition: 'fragment' fragmentName typeCondition directives? selectionSet;

fragmentName: name;

typeCondition: 'on' namedType;

inlineFragment: '...' typeCondition? directives? selectionSet;

value
    : variable
    | intValue
    | floatValue
    | stringValue
    | booleanValue
    | nullValue
    | enumValue
    | listValue
    | objectValue
    ;

intValue: INT;

floatValue: FLOAT;

booleanValue: 'true' | 'false';

stringValue: STRING | BLOCK_STRING;

nullValue: 'null';

enumValue: name;

listValue: '[' value* ']';

objectValue: '{' objectField* '}';

objectField: name ':' value;

variable: '$' name;

variableDefinitions: '(' variableDefinition+ ')';

variableDefinition: variable ':' type_ defaultValue? directives?;

defaultValue: '=' value;

// '!' stays a direct child: two children mean a non-null type.
type_: namedType '!'? | listType '!'?;

namedType: name;

listType: '[' type_ ']';

directives: directive+;

directive: '@' name arguments?;

description: stringValue;

typeDefinition
    : scalarTypeDefinition
    | objectTypeDefinition
    | interfaceTypeDefinition
    | unionTypeDefinition
    | enumTypeDefinition
    | inputObjectTypeDefinition
    ;

typeExtension
    : scalarTypeExtension
    | objectTypeExtension
    | interfaceTypeExtension
    | unionTypeExtension
    | enumTypeExtension
    | inputObjectTypeExtension
    ;

scalarTypeDefinition: description? 'scalar' name directives?;

scalarTypeExtension: 'extend' 'scalar' name directives;

objectTypeDefinition: description? 'type' name implementsInterfaces? directives? fieldsDefinition?;

implementsInterfaces: 'implements' '&'? namedType | implementsInterfaces '&' namedType;

fieldsDefinition: '{' fieldDefinition* '}';

fieldDefinition: description? name argumentsDefinition? ':' type_ directives?;

argumentsDefinition: '(' inputValueDefinition+ ')';

inputValueDefinition: description? name ':' type_ defaultValue? directives?;

objectTypeExtension: 'extend' 'type' name implementsInterfaces? directives? fieldsDefinition?;

interfaceTypeDefinition: description? 'interface' name implementsInterfaces? directives? fieldsDefinition?;

interfaceTypeExtension: 'extend' 'interface' name implementsInterfaces? directives? fieldsDefinition?;

unionTypeDefinition: description? 'union' name directives? unionMemberTypes?;

unionMemberTypes: '=' '|'? namedType ('|' namedType)*;

unionTypeExtension: 'extend' 'union' name directives? unionMemberTypes?;

enumTypeDefinition: description? 'enum' name directives? enumValuesDefinition?;

enumValuesDefinition: '{' enumValueDefinition+ '}';

enumValueDefinition: description? enumValue directives?;

enumTypeExtension: 'extend' 'enum' name directives? enumValuesDefinition?;

inputObjectTypeDefinition: description? 'input' name directives? inputFieldsDefinition?;

inputFieldsDefinition: '{' inputValueDefinition+ '}';

inputObjectTypeExtension: 'extend' 'input' name directives? inputFieldsDefinition?;

typeSystemDirectiveLocation
    : 'SCHEMA' | 'SCALAR' | 'OBJECT' | 'FIELD_DEFINITION' | 'ARGUMENT_DEFINITION' | 'INTERFACE'
    | 'UNION' | 'ENUM' | 'ENUM_VALUE' | 'INPUT_OBJECT' | 'INPUT_FIELD_DEFINITION'
    ;

// Every keyword except true, false and null may also be used as a name, so that
// fields such as 'session' or 'type' and enum values such as OBJECT parse.
name
    : NAME
    | 'namespace' | 'type' | 'enum' | 'feature' | 'session' | 'abstract' | 'import' | 'args'
    | 'output' | 'event' | 'offline' | 'plugin' | 'java'
    | 'fragment' | 'on' | 'scalar' | 'extend' | 'implements' | 'interface' | 'union' | 'input'
    | 'SCHEMA' | 'SCALAR' | 'OBJECT' | 'FIELD_DEFINITION' | 'ARGUMENT_DEFINITION' | 'INTERFACE'
    | 'UNION' | 'ENUM' | 'ENUM_VALUE' | 'INPUT_OBJECT' | 'INPUT_FIELD_DEFINITION'
    ;

// ---------------------------------------------------------------- tokens

NAME: [_A-Za-z] [_0-9A-Za-z]*;

INT: '-'? INT_PART;

FLOAT: '-'? INT_PART ('.' [0-9]+ EXPONENT? | EXPONENT);

STRING: '"' (ESCAPE | ~["\\\r\n])* '"';

BLOCK_STRING: '"""' .*? '"""';

fragment INT_PART: '0' | [1-9] [0-9]*;

fragment EXPONENT: [eE] [+-]? [0-9]+;

fragment ESCAPE: '\\' (["\\/bfnrt] | 'u' HEX HEX HEX HEX);

fragment HEX: [0-9a-fA-F];

WS: [ \t\r\n\uFEFF]+ -> skip;

COMMA: ',' -> skip;

COMMENT: '#' ~[\r\n]* -> skip;

// Any other character becomes a token the parser rejects, so that it is
// reported with the syntax errors instead of being dropped by the lexer.
ERROR_CHAR: .;
