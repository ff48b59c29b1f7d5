package io.seltatro.antlr;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link FeatureDLParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface FeatureDLVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlDocument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlDocument(FeatureDLParser.FdlDocumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlTypeDefinition(FeatureDLParser.FdlTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#namespaceDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamespaceDeclaration(FeatureDLParser.NamespaceDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#argumentsWithDefault}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgumentsWithDefault(FeatureDLParser.ArgumentsWithDefaultContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#argumentWithDefault}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgumentWithDefault(FeatureDLParser.ArgumentWithDefaultContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlObjectTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlObjectTypeDefinition(FeatureDLParser.FdlObjectTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlEnumTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlEnumTypeDefinition(FeatureDLParser.FdlEnumTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlEnumValuesDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlEnumValuesDefinition(FeatureDLParser.FdlEnumValuesDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlEnumValueDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlEnumValueDefinition(FeatureDLParser.FdlEnumValueDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#featureDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFeatureDefinition(FeatureDLParser.FeatureDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#featureModifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFeatureModifier(FeatureDLParser.FeatureModifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#importSection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImportSection(FeatureDLParser.ImportSectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#argsSection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgsSection(FeatureDLParser.ArgsSectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#outputSection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOutputSection(FeatureDLParser.OutputSectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#argFieldsDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgFieldsDefinition(FeatureDLParser.ArgFieldsDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fdlFieldDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFdlFieldDefinition(FeatureDLParser.FdlFieldDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#outFieldsDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOutFieldsDefinition(FeatureDLParser.OutFieldsDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#objFieldsDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjFieldsDefinition(FeatureDLParser.ObjFieldsDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#objFieldDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjFieldDefinition(FeatureDLParser.ObjFieldDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#containsFeatures}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContainsFeatures(FeatureDLParser.ContainsFeaturesContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#eventDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEventDefinition(FeatureDLParser.EventDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#offlineKeyword}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOfflineKeyword(FeatureDLParser.OfflineKeywordContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#pluginDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPluginDefinition(FeatureDLParser.PluginDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#pluginType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPluginType(FeatureDLParser.PluginTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#scope}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScope(FeatureDLParser.ScopeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#selectionSet}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectionSet(FeatureDLParser.SelectionSetContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#selection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelection(FeatureDLParser.SelectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#field}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField(FeatureDLParser.FieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#arguments}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArguments(FeatureDLParser.ArgumentsContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#argument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgument(FeatureDLParser.ArgumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#alias}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAlias(FeatureDLParser.AliasContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fragmentSpread}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFragmentSpread(FeatureDLParser.FragmentSpreadContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fragmentDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFragmentDefinition(FeatureDLParser.FragmentDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fragmentName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFragmentName(FeatureDLParser.FragmentNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#typeCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeCondition(FeatureDLParser.TypeConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#inlineFragment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInlineFragment(FeatureDLParser.InlineFragmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(FeatureDLParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by the {@code intValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntValue(FeatureDLParser.IntValueContext ctx);
	/**
	 * Visit a parse tree produced by the {@code floatValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatValue(FeatureDLParser.FloatValueContext ctx);
	/**
	 * Visit a parse tree produced by the {@code booleanValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBooleanValue(FeatureDLParser.BooleanValueContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stringValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringValue(FeatureDLParser.StringValueContext ctx);
	/**
	 * Visit a parse tree produced by the {@code nullValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullValue(FeatureDLParser.NullValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#enumValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumValue(FeatureDLParser.EnumValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#listValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitListValue(FeatureDLParser.ListValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#objectValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectValue(FeatureDLParser.ObjectValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#objectField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectField(FeatureDLParser.ObjectFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#variable}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariable(FeatureDLParser.VariableContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#variableDefinitions}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariableDefinitions(FeatureDLParser.VariableDefinitionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#variableDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariableDefinition(FeatureDLParser.VariableDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#defaultValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultValue(FeatureDLParser.DefaultValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#type_}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitType_(FeatureDLParser.Type_Context ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#namedType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamedType(FeatureDLParser.NamedTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#listType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitListType(FeatureDLParser.ListTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#directives}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDirectives(FeatureDLParser.DirectivesContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#directive}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDirective(FeatureDLParser.DirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#description}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDescription(FeatureDLParser.DescriptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#typeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeDefinition(FeatureDLParser.TypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#typeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeExtension(FeatureDLParser.TypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#scalarTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScalarTypeDefinition(FeatureDLParser.ScalarTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#scalarTypeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScalarTypeExtension(FeatureDLParser.ScalarTypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#objectTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectTypeDefinition(FeatureDLParser.ObjectTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#implementsInterfaces}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImplementsInterfaces(FeatureDLParser.ImplementsInterfacesContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fieldsDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldsDefinition(FeatureDLParser.FieldsDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#fieldDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldDefinition(FeatureDLParser.FieldDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#argumentsDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgumentsDefinition(FeatureDLParser.ArgumentsDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#inputValueDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInputValueDefinition(FeatureDLParser.InputValueDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#objectTypeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectTypeExtension(FeatureDLParser.ObjectTypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#interfaceTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceTypeDefinition(FeatureDLParser.InterfaceTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#interfaceTypeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceTypeExtension(FeatureDLParser.InterfaceTypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#unionTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnionTypeDefinition(FeatureDLParser.UnionTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#unionMemberTypes}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnionMemberTypes(FeatureDLParser.UnionMemberTypesContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#unionTypeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnionTypeExtension(FeatureDLParser.UnionTypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#enumTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumTypeDefinition(FeatureDLParser.EnumTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#enumValuesDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumValuesDefinition(FeatureDLParser.EnumValuesDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#enumValueDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumValueDefinition(FeatureDLParser.EnumValueDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#enumTypeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumTypeExtension(FeatureDLParser.EnumTypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#inputObjectTypeDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInputObjectTypeDefinition(FeatureDLParser.InputObjectTypeDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#inputFieldsDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInputFieldsDefinition(FeatureDLParser.InputFieldsDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#inputObjectTypeExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInputObjectTypeExtension(FeatureDLParser.InputObjectTypeExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#typeSystemDirectiveLocation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeSystemDirectiveLocation(FeatureDLParser.TypeSystemDirectiveLocationContext ctx);
	/**
	 * Visit a parse tree produced by {@link FeatureDLParser#name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitName(FeatureDLParser.NameContext ctx);
}
