package io.seltatro.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link FeatureDLParser}.
 */
public interface FeatureDLListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlDocument}.
	 * @param ctx the parse tree
	 */
	void enterFdlDocument(FeatureDLParser.FdlDocumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlDocument}.
	 * @param ctx the parse tree
	 */
	void exitFdlDocument(FeatureDLParser.FdlDocumentContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFdlTypeDefinition(FeatureDLParser.FdlTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFdlTypeDefinition(FeatureDLParser.FdlTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#namespaceDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterNamespaceDeclaration(FeatureDLParser.NamespaceDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#namespaceDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitNamespaceDeclaration(FeatureDLParser.NamespaceDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#argumentsWithDefault}.
	 * @param ctx the parse tree
	 */
	void enterArgumentsWithDefault(FeatureDLParser.ArgumentsWithDefaultContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#argumentsWithDefault}.
	 * @param ctx the parse tree
	 */
	void exitArgumentsWithDefault(FeatureDLParser.ArgumentsWithDefaultContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#argumentWithDefault}.
	 * @param ctx the parse tree
	 */
	void enterArgumentWithDefault(FeatureDLParser.ArgumentWithDefaultContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#argumentWithDefault}.
	 * @param ctx the parse tree
	 */
	void exitArgumentWithDefault(FeatureDLParser.ArgumentWithDefaultContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlObjectTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFdlObjectTypeDefinition(FeatureDLParser.FdlObjectTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlObjectTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFdlObjectTypeDefinition(FeatureDLParser.FdlObjectTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlEnumTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFdlEnumTypeDefinition(FeatureDLParser.FdlEnumTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlEnumTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFdlEnumTypeDefinition(FeatureDLParser.FdlEnumTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlEnumValuesDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFdlEnumValuesDefinition(FeatureDLParser.FdlEnumValuesDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlEnumValuesDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFdlEnumValuesDefinition(FeatureDLParser.FdlEnumValuesDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlEnumValueDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFdlEnumValueDefinition(FeatureDLParser.FdlEnumValueDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlEnumValueDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFdlEnumValueDefinition(FeatureDLParser.FdlEnumValueDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#featureDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFeatureDefinition(FeatureDLParser.FeatureDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#featureDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFeatureDefinition(FeatureDLParser.FeatureDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#featureModifier}.
	 * @param ctx the parse tree
	 */
	void enterFeatureModifier(FeatureDLParser.FeatureModifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#featureModifier}.
	 * @param ctx the parse tree
	 */
	void exitFeatureModifier(FeatureDLParser.FeatureModifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#importSection}.
	 * @param ctx the parse tree
	 */
	void enterImportSection(FeatureDLParser.ImportSectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#importSection}.
	 * @param ctx the parse tree
	 */
	void exitImportSection(FeatureDLParser.ImportSectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#argsSection}.
	 * @param ctx the parse tree
	 */
	void enterArgsSection(FeatureDLParser.ArgsSectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#argsSection}.
	 * @param ctx the parse tree
	 */
	void exitArgsSection(FeatureDLParser.ArgsSectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#outputSection}.
	 * @param ctx the parse tree
	 */
	void enterOutputSection(FeatureDLParser.OutputSectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#outputSection}.
	 * @param ctx the parse tree
	 */
	void exitOutputSection(FeatureDLParser.OutputSectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#argFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void enterArgFieldsDefinition(FeatureDLParser.ArgFieldsDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#argFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void exitArgFieldsDefinition(FeatureDLParser.ArgFieldsDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fdlFieldDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFdlFieldDefinition(FeatureDLParser.FdlFieldDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fdlFieldDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFdlFieldDefinition(FeatureDLParser.FdlFieldDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#outFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void enterOutFieldsDefinition(FeatureDLParser.OutFieldsDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#outFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void exitOutFieldsDefinition(FeatureDLParser.OutFieldsDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#objFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void enterObjFieldsDefinition(FeatureDLParser.ObjFieldsDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#objFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void exitObjFieldsDefinition(FeatureDLParser.ObjFieldsDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#objFieldDefinition}.
	 * @param ctx the parse tree
	 */
	void enterObjFieldDefinition(FeatureDLParser.ObjFieldDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#objFieldDefinition}.
	 * @param ctx the parse tree
	 */
	void exitObjFieldDefinition(FeatureDLParser.ObjFieldDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#containsFeatures}.
	 * @param ctx the parse tree
	 */
	void enterContainsFeatures(FeatureDLParser.ContainsFeaturesContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#containsFeatures}.
	 * @param ctx the parse tree
	 */
	void exitContainsFeatures(FeatureDLParser.ContainsFeaturesContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#eventDefinition}.
	 * @param ctx the parse tree
	 */
	void enterEventDefinition(FeatureDLParser.EventDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#eventDefinition}.
	 * @param ctx the parse tree
	 */
	void exitEventDefinition(FeatureDLParser.EventDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#offlineKeyword}.
	 * @param ctx the parse tree
	 */
	void enterOfflineKeyword(FeatureDLParser.OfflineKeywordContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#offlineKeyword}.
	 * @param ctx the parse tree
	 */
	void exitOfflineKeyword(FeatureDLParser.OfflineKeywordContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#pluginDefinition}.
	 * @param ctx the parse tree
	 */
	void enterPluginDefinition(FeatureDLParser.PluginDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#pluginDefinition}.
	 * @param ctx the parse tree
	 */
	void exitPluginDefinition(FeatureDLParser.PluginDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#pluginType}.
	 * @param ctx the parse tree
	 */
	void enterPluginType(FeatureDLParser.PluginTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#pluginType}.
	 * @param ctx the parse tree
	 */
	void exitPluginType(FeatureDLParser.PluginTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#scope}.
	 * @param ctx the parse tree
	 */
	void enterScope(FeatureDLParser.ScopeContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#scope}.
	 * @param ctx the parse tree
	 */
	void exitScope(FeatureDLParser.ScopeContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#selectionSet}.
	 * @param ctx the parse tree
	 */
	void enterSelectionSet(FeatureDLParser.SelectionSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#selectionSet}.
	 * @param ctx the parse tree
	 */
	void exitSelectionSet(FeatureDLParser.SelectionSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#selection}.
	 * @param ctx the parse tree
	 */
	void enterSelection(FeatureDLParser.SelectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#selection}.
	 * @param ctx the parse tree
	 */
	void exitSelection(FeatureDLParser.SelectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#field}.
	 * @param ctx the parse tree
	 */
	void enterField(FeatureDLParser.FieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#field}.
	 * @param ctx the parse tree
	 */
	void exitField(FeatureDLParser.FieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#arguments}.
	 * @param ctx the parse tree
	 */
	void enterArguments(FeatureDLParser.ArgumentsContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#arguments}.
	 * @param ctx the parse tree
	 */
	void exitArguments(FeatureDLParser.ArgumentsContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#argument}.
	 * @param ctx the parse tree
	 */
	void enterArgument(FeatureDLParser.ArgumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#argument}.
	 * @param ctx the parse tree
	 */
	void exitArgument(FeatureDLParser.ArgumentContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#alias}.
	 * @param ctx the parse tree
	 */
	void enterAlias(FeatureDLParser.AliasContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#alias}.
	 * @param ctx the parse tree
	 */
	void exitAlias(FeatureDLParser.AliasContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fragmentSpread}.
	 * @param ctx the parse tree
	 */
	void enterFragmentSpread(FeatureDLParser.FragmentSpreadContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fragmentSpread}.
	 * @param ctx the parse tree
	 */
	void exitFragmentSpread(FeatureDLParser.FragmentSpreadContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fragmentDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFragmentDefinition(FeatureDLParser.FragmentDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fragmentDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFragmentDefinition(FeatureDLParser.FragmentDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fragmentName}.
	 * @param ctx the parse tree
	 */
	void enterFragmentName(FeatureDLParser.FragmentNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fragmentName}.
	 * @param ctx the parse tree
	 */
	void exitFragmentName(FeatureDLParser.FragmentNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#typeCondition}.
	 * @param ctx the parse tree
	 */
	void enterTypeCondition(FeatureDLParser.TypeConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#typeCondition}.
	 * @param ctx the parse tree
	 */
	void exitTypeCondition(FeatureDLParser.TypeConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#inlineFragment}.
	 * @param ctx the parse tree
	 */
	void enterInlineFragment(FeatureDLParser.InlineFragmentContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#inlineFragment}.
	 * @param ctx the parse tree
	 */
	void exitInlineFragment(FeatureDLParser.InlineFragmentContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(FeatureDLParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(FeatureDLParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code intValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterIntValue(FeatureDLParser.IntValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code intValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitIntValue(FeatureDLParser.IntValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code floatValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterFloatValue(FeatureDLParser.FloatValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code floatValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitFloatValue(FeatureDLParser.FloatValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code booleanValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterBooleanValue(FeatureDLParser.BooleanValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code booleanValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitBooleanValue(FeatureDLParser.BooleanValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code stringValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterStringValue(FeatureDLParser.StringValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code stringValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitStringValue(FeatureDLParser.StringValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code nullValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterNullValue(FeatureDLParser.NullValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code nullValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitNullValue(FeatureDLParser.NullValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#enumValue}.
	 * @param ctx the parse tree
	 */
	void enterEnumValue(FeatureDLParser.EnumValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#enumValue}.
	 * @param ctx the parse tree
	 */
	void exitEnumValue(FeatureDLParser.EnumValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#listValue}.
	 * @param ctx the parse tree
	 */
	void enterListValue(FeatureDLParser.ListValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#listValue}.
	 * @param ctx the parse tree
	 */
	void exitListValue(FeatureDLParser.ListValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#objectValue}.
	 * @param ctx the parse tree
	 */
	void enterObjectValue(FeatureDLParser.ObjectValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#objectValue}.
	 * @param ctx the parse tree
	 */
	void exitObjectValue(FeatureDLParser.ObjectValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#objectField}.
	 * @param ctx the parse tree
	 */
	void enterObjectField(FeatureDLParser.ObjectFieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#objectField}.
	 * @param ctx the parse tree
	 */
	void exitObjectField(FeatureDLParser.ObjectFieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#variable}.
	 * @param ctx the parse tree
	 */
	void enterVariable(FeatureDLParser.VariableContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#variable}.
	 * @param ctx the parse tree
	 */
	void exitVariable(FeatureDLParser.VariableContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#variableDefinitions}.
	 * @param ctx the parse tree
	 */
	void enterVariableDefinitions(FeatureDLParser.VariableDefinitionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#variableDefinitions}.
	 * @param ctx the parse tree
	 */
	void exitVariableDefinitions(FeatureDLParser.VariableDefinitionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#variableDefinition}.
	 * @param ctx the parse tree
	 */
	void enterVariableDefinition(FeatureDLParser.VariableDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#variableDefinition}.
	 * @param ctx the parse tree
	 */
	void exitVariableDefinition(FeatureDLParser.VariableDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#defaultValue}.
	 * @param ctx the parse tree
	 */
	void enterDefaultValue(FeatureDLParser.DefaultValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#defaultValue}.
	 * @param ctx the parse tree
	 */
	void exitDefaultValue(FeatureDLParser.DefaultValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#type_}.
	 * @param ctx the parse tree
	 */
	void enterType_(FeatureDLParser.Type_Context ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#type_}.
	 * @param ctx the parse tree
	 */
	void exitType_(FeatureDLParser.Type_Context ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#namedType}.
	 * @param ctx the parse tree
	 */
	void enterNamedType(FeatureDLParser.NamedTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#namedType}.
	 * @param ctx the parse tree
	 */
	void exitNamedType(FeatureDLParser.NamedTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#listType}.
	 * @param ctx the parse tree
	 */
	void enterListType(FeatureDLParser.ListTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#listType}.
	 * @param ctx the parse tree
	 */
	void exitListType(FeatureDLParser.ListTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#directives}.
	 * @param ctx the parse tree
	 */
	void enterDirectives(FeatureDLParser.DirectivesContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#directives}.
	 * @param ctx the parse tree
	 */
	void exitDirectives(FeatureDLParser.DirectivesContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#directive}.
	 * @param ctx the parse tree
	 */
	void enterDirective(FeatureDLParser.DirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#directive}.
	 * @param ctx the parse tree
	 */
	void exitDirective(FeatureDLParser.DirectiveContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#description}.
	 * @param ctx the parse tree
	 */
	void enterDescription(FeatureDLParser.DescriptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#description}.
	 * @param ctx the parse tree
	 */
	void exitDescription(FeatureDLParser.DescriptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#typeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterTypeDefinition(FeatureDLParser.TypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#typeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitTypeDefinition(FeatureDLParser.TypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#typeExtension}.
	 * @param ctx the parse tree
	 */
	void enterTypeExtension(FeatureDLParser.TypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#typeExtension}.
	 * @param ctx the parse tree
	 */
	void exitTypeExtension(FeatureDLParser.TypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#scalarTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterScalarTypeDefinition(FeatureDLParser.ScalarTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#scalarTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitScalarTypeDefinition(FeatureDLParser.ScalarTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#scalarTypeExtension}.
	 * @param ctx the parse tree
	 */
	void enterScalarTypeExtension(FeatureDLParser.ScalarTypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#scalarTypeExtension}.
	 * @param ctx the parse tree
	 */
	void exitScalarTypeExtension(FeatureDLParser.ScalarTypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#objectTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterObjectTypeDefinition(FeatureDLParser.ObjectTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#objectTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitObjectTypeDefinition(FeatureDLParser.ObjectTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#implementsInterfaces}.
	 * @param ctx the parse tree
	 */
	void enterImplementsInterfaces(FeatureDLParser.ImplementsInterfacesContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#implementsInterfaces}.
	 * @param ctx the parse tree
	 */
	void exitImplementsInterfaces(FeatureDLParser.ImplementsInterfacesContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFieldsDefinition(FeatureDLParser.FieldsDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFieldsDefinition(FeatureDLParser.FieldsDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#fieldDefinition}.
	 * @param ctx the parse tree
	 */
	void enterFieldDefinition(FeatureDLParser.FieldDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#fieldDefinition}.
	 * @param ctx the parse tree
	 */
	void exitFieldDefinition(FeatureDLParser.FieldDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#argumentsDefinition}.
	 * @param ctx the parse tree
	 */
	void enterArgumentsDefinition(FeatureDLParser.ArgumentsDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#argumentsDefinition}.
	 * @param ctx the parse tree
	 */
	void exitArgumentsDefinition(FeatureDLParser.ArgumentsDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#inputValueDefinition}.
	 * @param ctx the parse tree
	 */
	void enterInputValueDefinition(FeatureDLParser.InputValueDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#inputValueDefinition}.
	 * @param ctx the parse tree
	 */
	void exitInputValueDefinition(FeatureDLParser.InputValueDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#objectTypeExtension}.
	 * @param ctx the parse tree
	 */
	void enterObjectTypeExtension(FeatureDLParser.ObjectTypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#objectTypeExtension}.
	 * @param ctx the parse tree
	 */
	void exitObjectTypeExtension(FeatureDLParser.ObjectTypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#interfaceTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceTypeDefinition(FeatureDLParser.InterfaceTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#interfaceTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceTypeDefinition(FeatureDLParser.InterfaceTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#interfaceTypeExtension}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceTypeExtension(FeatureDLParser.InterfaceTypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#interfaceTypeExtension}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceTypeExtension(FeatureDLParser.InterfaceTypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#unionTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterUnionTypeDefinition(FeatureDLParser.UnionTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#unionTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitUnionTypeDefinition(FeatureDLParser.UnionTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#unionMemberTypes}.
	 * @param ctx the parse tree
	 */
	void enterUnionMemberTypes(FeatureDLParser.UnionMemberTypesContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#unionMemberTypes}.
	 * @param ctx the parse tree
	 */
	void exitUnionMemberTypes(FeatureDLParser.UnionMemberTypesContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#unionTypeExtension}.
	 * @param ctx the parse tree
	 */
	void enterUnionTypeExtension(FeatureDLParser.UnionTypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#unionTypeExtension}.
	 * @param ctx the parse tree
	 */
	void exitUnionTypeExtension(FeatureDLParser.UnionTypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#enumTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterEnumTypeDefinition(FeatureDLParser.EnumTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#enumTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitEnumTypeDefinition(FeatureDLParser.EnumTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#enumValuesDefinition}.
	 * @param ctx the parse tree
	 */
	void enterEnumValuesDefinition(FeatureDLParser.EnumValuesDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#enumValuesDefinition}.
	 * @param ctx the parse tree
	 */
	void exitEnumValuesDefinition(FeatureDLParser.EnumValuesDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#enumValueDefinition}.
	 * @param ctx the parse tree
	 */
	void enterEnumValueDefinition(FeatureDLParser.EnumValueDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#enumValueDefinition}.
	 * @param ctx the parse tree
	 */
	void exitEnumValueDefinition(FeatureDLParser.EnumValueDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#enumTypeExtension}.
	 * @param ctx the parse tree
	 */
	void enterEnumTypeExtension(FeatureDLParser.EnumTypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#enumTypeExtension}.
	 * @param ctx the parse tree
	 */
	void exitEnumTypeExtension(FeatureDLParser.EnumTypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#inputObjectTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void enterInputObjectTypeDefinition(FeatureDLParser.InputObjectTypeDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#inputObjectTypeDefinition}.
	 * @param ctx the parse tree
	 */
	void exitInputObjectTypeDefinition(FeatureDLParser.InputObjectTypeDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#inputFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void enterInputFieldsDefinition(FeatureDLParser.InputFieldsDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#inputFieldsDefinition}.
	 * @param ctx the parse tree
	 */
	void exitInputFieldsDefinition(FeatureDLParser.InputFieldsDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#inputObjectTypeExtension}.
	 * @param ctx the parse tree
	 */
	void enterInputObjectTypeExtension(FeatureDLParser.InputObjectTypeExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#inputObjectTypeExtension}.
	 * @param ctx the parse tree
	 */
	void exitInputObjectTypeExtension(FeatureDLParser.InputObjectTypeExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#typeSystemDirectiveLocation}.
	 * @param ctx the parse tree
	 */
	void enterTypeSystemDirectiveLocation(FeatureDLParser.TypeSystemDirectiveLocationContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#typeSystemDirectiveLocation}.
	 * @param ctx the parse tree
	 */
	void exitTypeSystemDirectiveLocation(FeatureDLParser.TypeSystemDirectiveLocationContext ctx);
	/**
	 * Enter a parse tree produced by {@link FeatureDLParser#name}.
	 * @param ctx the parse tree
	 */
	void enterName(FeatureDLParser.NameContext ctx);
	/**
	 * Exit a parse tree produced by {@link FeatureDLParser#name}.
	 * @param ctx the parse tree
	 */
	void exitName(FeatureDLParser.NameContext ctx);
}
