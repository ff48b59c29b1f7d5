/*
 * Supplies a do-nothing body for every callback of FeatureDLListener, so a subclass can override
 * just the hooks it cares about and inherit the rest. When ANTLR's ParseTreeWalker walks a
 * FeatureDL parse tree with such a listener, each rule node first triggers enterEveryRule and then
 * its rule-specific enter method, before its children are visited. After the children, the node
 * triggers its rule-specific exit method and then exitEveryRule. Tokens go to visitTerminal, and
 * error-recovery nodes go to visitErrorNode. The class holds no fields, so any state gathered
 * during a walk, and the bookkeeping it needs, belongs to the subclass.
 */
package io.seltatro.antlr;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link FeatureDLListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
@SuppressWarnings("CheckReturnValue")
public class FeatureDLBaseListener implements FeatureDLListener {
    
    /**
     * Receives the document context before any of its descendants. When a walk starts at this
     * node, this is the first rule-specific callback, preceded only by enterEveryRule for the same
     * context, so a subclass can reset per-document state here.
     */
    @Override
    public void enterFdlDocument(FeatureDLParser.FdlDocumentContext ctx) {
    }
    
    /**
     * Runs only after every descendant has been entered and exited, which makes it the point where
     * a subclass can assemble results gathered by the inner hooks. The body is empty, so an
     * override need not call super.
     */
    @Override
    public void exitFdlDocument(FeatureDLParser.FdlDocumentContext ctx) {
    }
    
    /**
     * Paired with exitFdlTypeDefinition below. These hooks are separate from enterTypeDefinition
     * further down, so overriding one pair leaves the other as a no-op.
     */
    @Override
    public void enterFdlTypeDefinition(FeatureDLParser.FdlTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitFdlTypeDefinition(FeatureDLParser.FdlTypeDefinitionContext ctx) {
    }
    
    /**
     * Every hook returns void, so a subclass passes data between hooks only through its own
     * fields, for example by storing what it reads from this namespace context for use by hooks
     * that fire later in the walk.
     */
    @Override
    public void enterNamespaceDeclaration(FeatureDLParser.NamespaceDeclarationContext ctx) {
    }
    
    @Override
    public void exitNamespaceDeclaration(FeatureDLParser.NamespaceDeclarationContext ctx) {
    }
    
    /**
     * Fires once for the list context, before the enter and exit calls of each ArgumentWithDefault
     * child. A subclass can open a collection here and close it in exitArgumentsWithDefault, which
     * fires after the last child has been exited.
     */
    @Override
    public void enterArgumentsWithDefault(FeatureDLParser.ArgumentsWithDefaultContext ctx) {
    }
    
    @Override
    public void exitArgumentsWithDefault(FeatureDLParser.ArgumentsWithDefaultContext ctx) {
    }
    
    /**
     * Fires for each single argument with a default, nested between the surrounding
     * ArgumentsWithDefault enter and exit calls, so an element handler can rely on the list
     * handler having already run.
     */
    @Override
    public void enterArgumentWithDefault(FeatureDLParser.ArgumentWithDefaultContext ctx) {
    }
    
    @Override
    public void exitArgumentWithDefault(FeatureDLParser.ArgumentWithDefaultContext ctx) {
    }
    
    @Override
    public void enterFdlObjectTypeDefinition(FeatureDLParser.FdlObjectTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitFdlObjectTypeDefinition(FeatureDLParser.FdlObjectTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterFdlEnumTypeDefinition(FeatureDLParser.FdlEnumTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitFdlEnumTypeDefinition(FeatureDLParser.FdlEnumTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterFdlEnumValuesDefinition(FeatureDLParser.FdlEnumValuesDefinitionContext ctx) {
    }
    
    @Override
    public void exitFdlEnumValuesDefinition(FeatureDLParser.FdlEnumValuesDefinitionContext ctx) {
    }
    
    @Override
    public void enterFdlEnumValueDefinition(FeatureDLParser.FdlEnumValueDefinitionContext ctx) {
    }
    
    @Override
    public void exitFdlEnumValueDefinition(FeatureDLParser.FdlEnumValueDefinitionContext ctx) {
    }
    
    /**
     * Called before any node below the feature definition is visited, so hooks for its nested
     * nodes all run between this call and exitFeatureDefinition. A subclass field set here and
     * cleared on exit tells those inner hooks which feature they belong to.
     */
    @Override
    public void enterFeatureDefinition(FeatureDLParser.FeatureDefinitionContext ctx) {
    }
    
    @Override
    public void exitFeatureDefinition(FeatureDLParser.FeatureDefinitionContext ctx) {
    }
    
    @Override
    public void enterFeatureModifier(FeatureDLParser.FeatureModifierContext ctx) {
    }
    
    @Override
    public void exitFeatureModifier(FeatureDLParser.FeatureModifierContext ctx) {
    }
    
    /**
     * Sibling contexts are visited in the order they appear among their parent's children. For an
     * import section that precedes an args section under the same parent, exitImportSection fires
     * before enterArgsSection.
     */
    @Override
    public void enterImportSection(FeatureDLParser.ImportSectionContext ctx) {
    }
    
    @Override
    public void exitImportSection(FeatureDLParser.ImportSectionContext ctx) {
    }
    
    @Override
    public void enterArgsSection(FeatureDLParser.ArgsSectionContext ctx) {
    }
    
    @Override
    public void exitArgsSection(FeatureDLParser.ArgsSectionContext ctx) {
    }
    
    /**
     * Every node met between this call and exitOutputSection lies inside the output section's
     * subtree. A flag set here and cleared on exit therefore tells inner hooks where they are, and
     * enter and exit calls always mirror each other in nesting order.
     */
    @Override
    public void enterOutputSection(FeatureDLParser.OutputSectionContext ctx) {
    }
    
    @Override
    public void exitOutputSection(FeatureDLParser.OutputSectionContext ctx) {
    }
    
    @Override
    public void enterArgFieldsDefinition(FeatureDLParser.ArgFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void exitArgFieldsDefinition(FeatureDLParser.ArgFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void enterFdlFieldDefinition(FeatureDLParser.FdlFieldDefinitionContext ctx) {
    }
    
    @Override
    public void exitFdlFieldDefinition(FeatureDLParser.FdlFieldDefinitionContext ctx) {
    }
    
    @Override
    public void enterOutFieldsDefinition(FeatureDLParser.OutFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void exitOutFieldsDefinition(FeatureDLParser.OutFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void enterObjFieldsDefinition(FeatureDLParser.ObjFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void exitObjFieldsDefinition(FeatureDLParser.ObjFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void enterObjFieldDefinition(FeatureDLParser.ObjFieldDefinitionContext ctx) {
    }
    
    @Override
    public void exitObjFieldDefinition(FeatureDLParser.ObjFieldDefinitionContext ctx) {
    }
    
    @Override
    public void enterContainsFeatures(FeatureDLParser.ContainsFeaturesContext ctx) {
    }
    
    @Override
    public void exitContainsFeatures(FeatureDLParser.ContainsFeaturesContext ctx) {
    }
    
    @Override
    public void enterEventDefinition(FeatureDLParser.EventDefinitionContext ctx) {
    }
    
    @Override
    public void exitEventDefinition(FeatureDLParser.EventDefinitionContext ctx) {
    }
    
    /**
     * Even when a rule matches a single token, the walker still calls this, then visitTerminal for
     * that token, then exitOfflineKeyword. Detecting the keyword therefore needs only this one
     * override.
     */
    @Override
    public void enterOfflineKeyword(FeatureDLParser.OfflineKeywordContext ctx) {
    }
    
    @Override
    public void exitOfflineKeyword(FeatureDLParser.OfflineKeywordContext ctx) {
    }
    
    @Override
    public void enterPluginDefinition(FeatureDLParser.PluginDefinitionContext ctx) {
    }
    
    @Override
    public void exitPluginDefinition(FeatureDLParser.PluginDefinitionContext ctx) {
    }
    
    @Override
    public void enterPluginType(FeatureDLParser.PluginTypeContext ctx) {
    }
    
    @Override
    public void exitPluginType(FeatureDLParser.PluginTypeContext ctx) {
    }
    
    @Override
    public void enterScope(FeatureDLParser.ScopeContext ctx) {
    }
    
    @Override
    public void exitScope(FeatureDLParser.ScopeContext ctx) {
    }
    
    /**
     * If selection sets nest within one another, these calls nest too: an inner enterSelectionSet
     * arrives before the outer exitSelectionSet. A subclass keeping state for the current set then
     * needs a stack rather than a single field.
     */
    @Override
    public void enterSelectionSet(FeatureDLParser.SelectionSetContext ctx) {
    }
    
    @Override
    public void exitSelectionSet(FeatureDLParser.SelectionSetContext ctx) {
    }
    
    @Override
    public void enterSelection(FeatureDLParser.SelectionContext ctx) {
    }
    
    @Override
    public void exitSelection(FeatureDLParser.SelectionContext ctx) {
    }
    
    @Override
    public void enterField(FeatureDLParser.FieldContext ctx) {
    }
    
    @Override
    public void exitField(FeatureDLParser.FieldContext ctx) {
    }
    
    @Override
    public void enterArguments(FeatureDLParser.ArgumentsContext ctx) {
    }
    
    @Override
    public void exitArguments(FeatureDLParser.ArgumentsContext ctx) {
    }
    
    @Override
    public void enterArgument(FeatureDLParser.ArgumentContext ctx) {
    }
    
    @Override
    public void exitArgument(FeatureDLParser.ArgumentContext ctx) {
    }
    
    @Override
    public void enterAlias(FeatureDLParser.AliasContext ctx) {
    }
    
    @Override
    public void exitAlias(FeatureDLParser.AliasContext ctx) {
    }
    
    /**
     * Spreads and definitions of fragments reach different hooks with different context types. A
     * subclass linking them must record both, and if a spread precedes its definition in the tree,
     * resolving the link is best left to a later hook such as exitFdlDocument.
     */
    @Override
    public void enterFragmentSpread(FeatureDLParser.FragmentSpreadContext ctx) {
    }
    
    @Override
    public void exitFragmentSpread(FeatureDLParser.FragmentSpreadContext ctx) {
    }
    
    @Override
    public void enterFragmentDefinition(FeatureDLParser.FragmentDefinitionContext ctx) {
    }
    
    @Override
    public void exitFragmentDefinition(FeatureDLParser.FragmentDefinitionContext ctx) {
    }
    
    @Override
    public void enterFragmentName(FeatureDLParser.FragmentNameContext ctx) {
    }
    
    @Override
    public void exitFragmentName(FeatureDLParser.FragmentNameContext ctx) {
    }
    
    @Override
    public void enterTypeCondition(FeatureDLParser.TypeConditionContext ctx) {
    }
    
    @Override
    public void exitTypeCondition(FeatureDLParser.TypeConditionContext ctx) {
    }
    
    @Override
    public void enterInlineFragment(FeatureDLParser.InlineFragmentContext ctx) {
    }
    
    @Override
    public void exitInlineFragment(FeatureDLParser.InlineFragmentContext ctx) {
    }
    
    /**
     * Which literal hooks fire for a value depends on how the parser built that node's context.
     * Each method is invoked only for its own context type, so a subclass handling literals
     * overrides each kind it expects.
     */
    @Override
    public void enterValue(FeatureDLParser.ValueContext ctx) {
    }
    
    @Override
    public void exitValue(FeatureDLParser.ValueContext ctx) {
    }
    
    @Override
    public void enterIntValue(FeatureDLParser.IntValueContext ctx) {
    }
    
    @Override
    public void exitIntValue(FeatureDLParser.IntValueContext ctx) {
    }
    
    @Override
    public void enterFloatValue(FeatureDLParser.FloatValueContext ctx) {
    }
    
    @Override
    public void exitFloatValue(FeatureDLParser.FloatValueContext ctx) {
    }
    
    @Override
    public void enterBooleanValue(FeatureDLParser.BooleanValueContext ctx) {
    }
    
    @Override
    public void exitBooleanValue(FeatureDLParser.BooleanValueContext ctx) {
    }
    
    @Override
    public void enterStringValue(FeatureDLParser.StringValueContext ctx) {
    }
    
    @Override
    public void exitStringValue(FeatureDLParser.StringValueContext ctx) {
    }
    
    @Override
    public void enterNullValue(FeatureDLParser.NullValueContext ctx) {
    }
    
    @Override
    public void exitNullValue(FeatureDLParser.NullValueContext ctx) {
    }
    
    @Override
    public void enterEnumValue(FeatureDLParser.EnumValueContext ctx) {
    }
    
    @Override
    public void exitEnumValue(FeatureDLParser.EnumValueContext ctx) {
    }
    
    @Override
    public void enterListValue(FeatureDLParser.ListValueContext ctx) {
    }
    
    @Override
    public void exitListValue(FeatureDLParser.ListValueContext ctx) {
    }
    
    @Override
    public void enterObjectValue(FeatureDLParser.ObjectValueContext ctx) {
    }
    
    @Override
    public void exitObjectValue(FeatureDLParser.ObjectValueContext ctx) {
    }
    
    @Override
    public void enterObjectField(FeatureDLParser.ObjectFieldContext ctx) {
    }
    
    @Override
    public void exitObjectField(FeatureDLParser.ObjectFieldContext ctx) {
    }
    
    @Override
    public void enterVariable(FeatureDLParser.VariableContext ctx) {
    }
    
    @Override
    public void exitVariable(FeatureDLParser.VariableContext ctx) {
    }
    
    @Override
    public void enterVariableDefinitions(FeatureDLParser.VariableDefinitionsContext ctx) {
    }
    
    @Override
    public void exitVariableDefinitions(FeatureDLParser.VariableDefinitionsContext ctx) {
    }
    
    @Override
    public void enterVariableDefinition(FeatureDLParser.VariableDefinitionContext ctx) {
    }
    
    @Override
    public void exitVariableDefinition(FeatureDLParser.VariableDefinitionContext ctx) {
    }
    
    /**
     * The walker calls this only when a default-value node exists in the tree. A missing default
     * therefore shows up as no call at all, rather than a call with empty content.
     */
    @Override
    public void enterDefaultValue(FeatureDLParser.DefaultValueContext ctx) {
    }
    
    @Override
    public void exitDefaultValue(FeatureDLParser.DefaultValueContext ctx) {
    }
    
    @Override
    public void enterType_(FeatureDLParser.Type_Context ctx) {
    }
    
    @Override
    public void exitType_(FeatureDLParser.Type_Context ctx) {
    }
    
    @Override
    public void enterNamedType(FeatureDLParser.NamedTypeContext ctx) {
    }
    
    @Override
    public void exitNamedType(FeatureDLParser.NamedTypeContext ctx) {
    }
    
    @Override
    public void enterListType(FeatureDLParser.ListTypeContext ctx) {
    }
    
    @Override
    public void exitListType(FeatureDLParser.ListTypeContext ctx) {
    }
    
    @Override
    public void enterDirectives(FeatureDLParser.DirectivesContext ctx) {
    }
    
    @Override
    public void exitDirectives(FeatureDLParser.DirectivesContext ctx) {
    }
    
    @Override
    public void enterDirective(FeatureDLParser.DirectiveContext ctx) {
    }
    
    @Override
    public void exitDirective(FeatureDLParser.DirectiveContext ctx) {
    }
    
    @Override
    public void enterDescription(FeatureDLParser.DescriptionContext ctx) {
    }
    
    @Override
    public void exitDescription(FeatureDLParser.DescriptionContext ctx) {
    }
    
    @Override
    public void enterTypeDefinition(FeatureDLParser.TypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitTypeDefinition(FeatureDLParser.TypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterTypeExtension(FeatureDLParser.TypeExtensionContext ctx) {
    }
    
    @Override
    public void exitTypeExtension(FeatureDLParser.TypeExtensionContext ctx) {
    }
    
    /**
     * Definitions and extensions of the same kind get separate hooks, such as this one and
     * enterScalarTypeExtension. Code that should treat both alike must override both.
     */
    @Override
    public void enterScalarTypeDefinition(FeatureDLParser.ScalarTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitScalarTypeDefinition(FeatureDLParser.ScalarTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterScalarTypeExtension(FeatureDLParser.ScalarTypeExtensionContext ctx) {
    }
    
    @Override
    public void exitScalarTypeExtension(FeatureDLParser.ScalarTypeExtensionContext ctx) {
    }
    
    @Override
    public void enterObjectTypeDefinition(FeatureDLParser.ObjectTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitObjectTypeDefinition(FeatureDLParser.ObjectTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterImplementsInterfaces(FeatureDLParser.ImplementsInterfacesContext ctx) {
    }
    
    @Override
    public void exitImplementsInterfaces(FeatureDLParser.ImplementsInterfacesContext ctx) {
    }
    
    @Override
    public void enterFieldsDefinition(FeatureDLParser.FieldsDefinitionContext ctx) {
    }
    
    @Override
    public void exitFieldsDefinition(FeatureDLParser.FieldsDefinitionContext ctx) {
    }
    
    @Override
    public void enterFieldDefinition(FeatureDLParser.FieldDefinitionContext ctx) {
    }
    
    @Override
    public void exitFieldDefinition(FeatureDLParser.FieldDefinitionContext ctx) {
    }
    
    @Override
    public void enterArgumentsDefinition(FeatureDLParser.ArgumentsDefinitionContext ctx) {
    }
    
    @Override
    public void exitArgumentsDefinition(FeatureDLParser.ArgumentsDefinitionContext ctx) {
    }
    
    @Override
    public void enterInputValueDefinition(FeatureDLParser.InputValueDefinitionContext ctx) {
    }
    
    @Override
    public void exitInputValueDefinition(FeatureDLParser.InputValueDefinitionContext ctx) {
    }
    
    @Override
    public void enterObjectTypeExtension(FeatureDLParser.ObjectTypeExtensionContext ctx) {
    }
    
    @Override
    public void exitObjectTypeExtension(FeatureDLParser.ObjectTypeExtensionContext ctx) {
    }
    
    @Override
    public void enterInterfaceTypeDefinition(FeatureDLParser.InterfaceTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitInterfaceTypeDefinition(FeatureDLParser.InterfaceTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterInterfaceTypeExtension(FeatureDLParser.InterfaceTypeExtensionContext ctx) {
    }
    
    @Override
    public void exitInterfaceTypeExtension(FeatureDLParser.InterfaceTypeExtensionContext ctx) {
    }
    
    @Override
    public void enterUnionTypeDefinition(FeatureDLParser.UnionTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitUnionTypeDefinition(FeatureDLParser.UnionTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterUnionMemberTypes(FeatureDLParser.UnionMemberTypesContext ctx) {
    }
    
    @Override
    public void exitUnionMemberTypes(FeatureDLParser.UnionMemberTypesContext ctx) {
    }
    
    @Override
    public void enterUnionTypeExtension(FeatureDLParser.UnionTypeExtensionContext ctx) {
    }
    
    @Override
    public void exitUnionTypeExtension(FeatureDLParser.UnionTypeExtensionContext ctx) {
    }
    
    @Override
    public void enterEnumTypeDefinition(FeatureDLParser.EnumTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitEnumTypeDefinition(FeatureDLParser.EnumTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterEnumValuesDefinition(FeatureDLParser.EnumValuesDefinitionContext ctx) {
    }
    
    @Override
    public void exitEnumValuesDefinition(FeatureDLParser.EnumValuesDefinitionContext ctx) {
    }
    
    @Override
    public void enterEnumValueDefinition(FeatureDLParser.EnumValueDefinitionContext ctx) {
    }
    
    @Override
    public void exitEnumValueDefinition(FeatureDLParser.EnumValueDefinitionContext ctx) {
    }
    
    @Override
    public void enterEnumTypeExtension(FeatureDLParser.EnumTypeExtensionContext ctx) {
    }
    
    @Override
    public void exitEnumTypeExtension(FeatureDLParser.EnumTypeExtensionContext ctx) {
    }
    
    @Override
    public void enterInputObjectTypeDefinition(FeatureDLParser.InputObjectTypeDefinitionContext ctx) {
    }
    
    @Override
    public void exitInputObjectTypeDefinition(FeatureDLParser.InputObjectTypeDefinitionContext ctx) {
    }
    
    @Override
    public void enterInputFieldsDefinition(FeatureDLParser.InputFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void exitInputFieldsDefinition(FeatureDLParser.InputFieldsDefinitionContext ctx) {
    }
    
    @Override
    public void enterInputObjectTypeExtension(FeatureDLParser.InputObjectTypeExtensionContext ctx) {
    }
    
    @Override
    public void exitInputObjectTypeExtension(FeatureDLParser.InputObjectTypeExtensionContext ctx) {
    }
    
    @Override
    public void enterTypeSystemDirectiveLocation(FeatureDLParser.TypeSystemDirectiveLocationContext ctx) {
    }
    
    @Override
    public void exitTypeSystemDirectiveLocation(FeatureDLParser.TypeSystemDirectiveLocationContext ctx) {
    }
    
    /**
     * Called for each name context wherever it occurs in the tree. To know what is being named, a
     * subclass inspects ctx.getParent() or state set by an enclosing enter hook.
     */
    @Override
    public void enterName(FeatureDLParser.NameContext ctx) {
    }
    
    @Override
    public void exitName(FeatureDLParser.NameContext ctx) {
    }
    
    /**
     * Called for every rule node, before that rule's specific enter method. Incrementing a depth
     * counter here and decrementing it in exitEveryRule gives 1 inside the outermost rule's own
     * hooks and 2 inside a direct child's, because each child's enterEveryRule runs after its
     * parent's.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
    }
    
    /**
     * Called after the rule-specific exit method of every rule node, so code here sees that the
     * specific exit has already run. With the counter from enterEveryRule, decrementing here
     * brings the depth back to 0 after the outermost rule, which confirms that every enter was
     * matched.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
    }
    
    /**
     * Called once for each ordinary token leaf, including punctuation, with no enter or exit pair.
     * Tokens are visited in child order between their parent's enter and exit hooks, so appending
     * node.getText() here in sequence reproduces the non-error tokens of the walked subtree.
     */
    @Override
    public void visitTerminal(TerminalNode node) {
    }
    
    /**
     * Receives the nodes the parser created during error recovery, and visitTerminal is not called
     * for these. The base ignores them, so a listener that must notice syntax errors while walking
     * has to override this method.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {
    }
}
