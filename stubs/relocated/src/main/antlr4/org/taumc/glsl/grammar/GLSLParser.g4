// Stand-in: a GLSL parser grammar written for this build (not the parser library the mod ships),
// covering GLSL 1.20-4.60 after preprocessing: declarations, structs, interface blocks, layout
// qualifiers, functions and control flow. Type names include every IDENTIFIER (opaque types lex so).
parser grammar GLSLParser;

options { tokenVocab = GLSLLexer; }

@members {
static final java.util.Set<String> SOFT_QUALIFIERS = java.util.Set.of("buffer", "centroid", "coherent",
    "flat", "invariant", "noperspective", "patch", "precise", "readonly", "restrict", "sample", "shared",
    "smooth", "volatile", "writeonly");
}

translation_unit : external_declaration* EOF;

external_declaration : function_definition | declaration | SEMICOLON;

function_definition : function_prototype compound_statement;

declaration
    : function_prototype SEMICOLON
    | init_declarator_list SEMICOLON
    | PRECISION precision_qualifier type_specifier SEMICOLON
    | type_qualifier IDENTIFIER LEFT_BRACE struct_declaration_list RIGHT_BRACE
      (IDENTIFIER array_specifier?)? SEMICOLON
    | type_qualifier (IDENTIFIER (COMMA IDENTIFIER)*)? SEMICOLON
    ;

function_prototype : fully_specified_type IDENTIFIER LEFT_PAREN function_parameters? RIGHT_PAREN;

function_parameters : parameter_declaration (COMMA parameter_declaration)*;

parameter_declaration : type_qualifier? type_specifier (IDENTIFIER array_specifier?)?;

init_declarator_list : single_declaration (COMMA typeless_declaration)*;

single_declaration : fully_specified_type typeless_declaration?;

typeless_declaration : IDENTIFIER array_specifier? (EQUAL initializer)?;

fully_specified_type : type_qualifier? type_specifier;

type_qualifier : single_type_qualifier+;

single_type_qualifier
    : storage_qualifier
    | layout_qualifier
    | precision_qualifier
    ;

storage_qualifier
    : CONST | IN | OUT | INOUT | UNIFORM | ATTRIBUTE | VARYING
    | SUBROUTINE (LEFT_PAREN IDENTIFIER (COMMA IDENTIFIER)* RIGHT_PAREN)?
    | {SOFT_QUALIFIERS.contains(_input.LT(1).getText())}? IDENTIFIER
    ;

layout_qualifier : LAYOUT LEFT_PAREN layout_qualifier_id (COMMA layout_qualifier_id)* RIGHT_PAREN;

layout_qualifier_id : IDENTIFIER (EQUAL constant_expression)?;

precision_qualifier : HIGHP | MEDIUMP | LOWP;

type_specifier : type_specifier_nonarray array_specifier?;

type_specifier_nonarray : VOID | BASIC_TYPE | struct_specifier | IDENTIFIER;

array_specifier : (LEFT_BRACKET constant_expression? RIGHT_BRACKET)+;

struct_specifier : STRUCT IDENTIFIER? LEFT_BRACE struct_declaration_list RIGHT_BRACE;

struct_declaration_list : struct_declaration+;

struct_declaration : type_qualifier? type_specifier struct_declarator (COMMA struct_declarator)* SEMICOLON;

struct_declarator : IDENTIFIER array_specifier?;

initializer
    : assignment_expression
    | LEFT_BRACE initializer (COMMA initializer)* COMMA? RIGHT_BRACE
    ;

// Statements
compound_statement : LEFT_BRACE statement* RIGHT_BRACE;

statement
    : compound_statement
    | declaration
    | expression? SEMICOLON
    | IF LEFT_PAREN expression RIGHT_PAREN statement (ELSE statement)?
    | SWITCH LEFT_PAREN expression RIGHT_PAREN LEFT_BRACE statement* RIGHT_BRACE
    | CASE expression COLON
    | DEFAULT COLON
    | WHILE LEFT_PAREN condition RIGHT_PAREN statement
    | DO statement WHILE LEFT_PAREN expression RIGHT_PAREN SEMICOLON
    | FOR LEFT_PAREN (declaration | expression? SEMICOLON) condition? SEMICOLON expression? RIGHT_PAREN statement
    | (CONTINUE | BREAK | DISCARD) SEMICOLON
    | RETURN expression? SEMICOLON
    ;

condition : expression | fully_specified_type IDENTIFIER EQUAL initializer;

// Expressions
expression : assignment_expression (COMMA assignment_expression)*;

constant_expression : conditional_expression;

assignment_expression
    : unary_expression assignment_operator assignment_expression
    | conditional_expression
    ;

assignment_operator
    : EQUAL | MUL_ASSIGN | DIV_ASSIGN | MOD_ASSIGN | ADD_ASSIGN | SUB_ASSIGN
    | LEFT_ASSIGN | RIGHT_ASSIGN | AND_ASSIGN | XOR_ASSIGN | OR_ASSIGN
    ;

conditional_expression : binary_expression (QUESTION expression COLON assignment_expression)?;

binary_expression
    : unary_expression
    | binary_expression (STAR | SLASH | PERCENT) binary_expression
    | binary_expression (PLUS | DASH) binary_expression
    | binary_expression (LEFT_OP | RIGHT_OP) binary_expression
    | binary_expression (LEFT_ANGLE | RIGHT_ANGLE | LE_OP | GE_OP) binary_expression
    | binary_expression (EQ_OP | NE_OP) binary_expression
    | binary_expression AMPERSAND binary_expression
    | binary_expression CARET binary_expression
    | binary_expression VERTICAL_BAR binary_expression
    | binary_expression AND_OP binary_expression
    | binary_expression XOR_OP binary_expression
    | binary_expression OR_OP binary_expression
    ;

unary_expression
    : postfix_expression
    | (INC_OP | DEC_OP | PLUS | DASH | BANG | TILDE) unary_expression
    ;

// Every call, constructors included, is a postfix_expression with LEFT_PAREN.
postfix_expression
    : primary_expression
    | postfix_expression LEFT_BRACKET expression RIGHT_BRACKET
    | postfix_expression LEFT_PAREN function_call_parameters? RIGHT_PAREN
    | postfix_expression DOT IDENTIFIER
    | postfix_expression (INC_OP | DEC_OP)
    ;

function_call_parameters : assignment_expression (COMMA assignment_expression)* | VOID;

primary_expression
    : IDENTIFIER
    | INTCONSTANT
    | FLOATCONSTANT
    | BOOLCONSTANT
    | LEFT_PAREN expression RIGHT_PAREN
    | BASIC_TYPE array_specifier?
    | IDENTIFIER LEFT_BRACKET RIGHT_BRACKET
    ;
