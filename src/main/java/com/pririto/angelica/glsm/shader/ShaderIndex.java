/*
 * Parses GLSL source once in the constructor and builds three indexes from it: identifier tokens
 * grouped by spelling, call expressions grouped by callee name, and the names seen in preprocessor
 * directives. Any lexer or parser error aborts construction, so every instance holds a fully
 * parsed tree. The query methods only read these prebuilt maps, and a name with no entry yields an
 * empty immutable list. The static helpers pick qualifiers and declarators out of declaration
 * nodes taken from the tree.
 */
package com.pririto.angelica.glsm.shader;

import com.pririto.angelica.shadow.org.antlr.v4.runtime.BaseErrorListener;
import com.pririto.angelica.shadow.org.antlr.v4.runtime.CharStreams;
import com.pririto.angelica.shadow.org.antlr.v4.runtime.CommonTokenStream;
import com.pririto.angelica.shadow.org.antlr.v4.runtime.RecognitionException;
import com.pririto.angelica.shadow.org.antlr.v4.runtime.Recognizer;
import com.pririto.angelica.shadow.org.antlr.v4.runtime.Token;
import com.pririto.angelica.shadow.org.antlr.v4.runtime.tree.ParseTreeWalker;
import com.pririto.angelica.shadow.org.taumc.glsl.grammar.GLSLLexer;
import com.pririto.angelica.shadow.org.taumc.glsl.grammar.GLSLParser;
import com.pririto.angelica.shadow.org.taumc.glsl.grammar.GLSLParserBaseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A parsed GLSL shader with its identifier occurrences, calls by callee name, and preprocessor names. */
public final class ShaderIndex {

    /** Names a preprocessor directive mentions, and the macros {@code #define} declares. */
    public record Directives(Set<String> identifiers, Set<String> definedMacros) {}

    private final GLSLParser.Translation_unitContext root;
    private final Map<String, List<Token>> occurrences = new HashMap<>();
    private final Map<String, List<GLSLParser.Postfix_expressionContext>> calls = new HashMap<>();
    private final Directives directives = new Directives(new HashSet<>(), new HashSet<>());

    /** Parses {@code source}; a syntax error throws {@link IllegalArgumentException}. */
    public ShaderIndex(String source) {
        var lexer = new GLSLLexer(CharStreams.fromString(source));
        var tokens = new CommonTokenStream(lexer);
        var parser = new GLSLParser(tokens);
        var errors = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> r, Object symbol, int line, int col, String msg, RecognitionException e) {
                // Throwing from the listener stops parsing at the first reported error instead of
                // letting ANTLR recover.
                throw new IllegalArgumentException("GLSL " + line + ":" + col + ": " + msg);
            }
        };
        // Removing the default listeners keeps ANTLR from also printing errors to the console;
        // errors reach only the throwing listener.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errors);
        parser.removeErrorListeners();
        parser.addErrorListener(errors);
        root = parser.translation_unit();
        // These two values track the directive being scanned and the position of each word within
        // it, and are reset at every '#'.
        String directive = "";
        int word = 0;
        // The token buffer has been filled by the parse, so this walks every token in source order
        // after the tree is built.
        for (Token tok : tokens.getTokens()) {
            if (tok.getType() == GLSLLexer.IDENTIFIER) {
                occurrences.computeIfAbsent(tok.getText(), k -> new ArrayList<>()).add(tok);
            } else if (tok.getType() == GLSLLexer.HASH) {
                word = 0;
            } else if (tok.getType() == GLSLLexer.MACRO_IDENTIFIER) {
                // The first word after '#' names the directive; the word after "define" is the macro.
                if (word++ == 0) directive = tok.getText();
                else if (word == 2 && "define".equals(directive)) directives.definedMacros().add(tok.getText());
                else directives.identifiers().add(tok.getText());
            }
        }
        ParseTreeWalker.DEFAULT.walk(new GLSLParserBaseListener() {
            @Override
            public void enterPostfix_expression(GLSLParser.Postfix_expressionContext ctx) {
                var callee = ctx.postfix_expression();
                // Only a call whose callee is a bare identifier is indexed; a call such as
                // "v.length()" has no primary expression as its callee and is skipped.
                if (ctx.LEFT_PAREN() != null && callee.primary_expression() != null && callee.primary_expression().IDENTIFIER() != null) {
                    calls.computeIfAbsent(callee.getText(), k -> new ArrayList<>()).add(ctx);
                }
            }
        }, root);
    }

    public GLSLParser.Translation_unitContext root() {
        return root;
    }

    public Directives directives() {
        return directives;
    }

    /** Every IDENTIFIER token spelled {@code ident}, declarations included, in source order. */
    public List<Token> occurrences(String ident) {
        return occurrences.getOrDefault(ident, List.of());
    }

    /** Calls whose callee is the plain name {@code fn}. */
    public List<GLSLParser.Postfix_expressionContext> callsTo(String fn) {
        return calls.getOrDefault(fn, List.of());
    }

    /** Top-level declarations (not function definitions). */
    public List<GLSLParser.DeclarationContext> globalDeclarations() {
        var out = new ArrayList<GLSLParser.DeclarationContext>();
        // A function definition has no declaration node, so only variable, block and similar
        // top-level declarations are kept.
        for (var external : root.external_declaration()) if (external.declaration() != null) out.add(external.declaration());
        return out;
    }

    public static boolean hasStorageQualifier(GLSLParser.Type_qualifierContext qualifier, String name) {
        if (qualifier == null) return false;
        // getText joins the qualifier's tokens without whitespace, so name must be the bare
        // keyword, such as "uniform".
        for (var q : qualifier.single_type_qualifier()) if (q.storage_qualifier() != null && name.equals(q.storage_qualifier().getText())) return true;
        return false;
    }

    /** The declarators of a list: the first declaration's own, then those after the commas. */
    public static List<GLSLParser.Typeless_declarationContext> declarators(GLSLParser.Init_declarator_listContext list) {
        var out = new ArrayList<GLSLParser.Typeless_declarationContext>();
        var first = list.single_declaration().typeless_declaration();
        // A declaration with only a type, such as a struct definition, has no first declarator and
        // contributes only the comma-separated ones.
        if (first != null) out.add(first);
        out.addAll(list.typeless_declaration());
        return out;
    }
}
