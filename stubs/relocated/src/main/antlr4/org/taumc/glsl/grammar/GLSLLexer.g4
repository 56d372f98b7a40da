// Stand-in: a GLSL lexer written for this build (not the parser library the mod ships). Opaque types
// (sampler*, image*, texture*, subpassInput*) and rarely used qualifiers lex as IDENTIFIER; the parser
// accepts them as type names and soft qualifiers. Preprocessor lines go to the DIRECTIVES channel.
lexer grammar GLSLLexer;

channels { DIRECTIVES }

ATTRIBUTE : 'attribute';
BREAK : 'break';
CASE : 'case';
CONST : 'const';
CONTINUE : 'continue';
DEFAULT : 'default';
DISCARD : 'discard';
DO : 'do';
ELSE : 'else';
FOR : 'for';
HIGHP : 'highp';
IF : 'if';
IN : 'in';
INOUT : 'inout';
LAYOUT : 'layout';
LOWP : 'lowp';
MEDIUMP : 'mediump';
OUT : 'out';
PRECISION : 'precision';
RETURN : 'return';
STRUCT : 'struct';
SUBROUTINE : 'subroutine';
SWITCH : 'switch';
UNIFORM : 'uniform';
VARYING : 'varying';
VOID : 'void';
WHILE : 'while';
BOOLCONSTANT : 'true' | 'false';
BASIC_TYPE
    : 'bool' | 'int' | 'uint' | 'float' | 'double' | 'atomic_uint'
    | [bdiu]? 'vec' [234]
    | 'd'? 'mat' [234] ('x' [234])?
    ;

FLOATCONSTANT
    : (DIGITS '.' DIGITS? | '.' DIGITS) EXPONENT? FSUFFIX?
    | DIGITS EXPONENT FSUFFIX?
    ;
INTCONSTANT : ('0' [xX] [0-9a-fA-F]+ | DIGITS) [uU]?;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_]*;

fragment DIGITS : [0-9]+;
fragment EXPONENT : [eE] [+-]? DIGITS;
fragment FSUFFIX : [fF] | 'lf' | 'LF';

INC_OP : '++';
DEC_OP : '--';
LE_OP : '<=';
GE_OP : '>=';
EQ_OP : '==';
NE_OP : '!=';
AND_OP : '&&';
OR_OP : '||';
XOR_OP : '^^';
LEFT_OP : '<<';
RIGHT_OP : '>>';
MUL_ASSIGN : '*=';
DIV_ASSIGN : '/=';
MOD_ASSIGN : '%=';
ADD_ASSIGN : '+=';
SUB_ASSIGN : '-=';
LEFT_ASSIGN : '<<=';
RIGHT_ASSIGN : '>>=';
AND_ASSIGN : '&=';
XOR_ASSIGN : '^=';
OR_ASSIGN : '|=';
LEFT_PAREN : '(';
RIGHT_PAREN : ')';
LEFT_BRACKET : '[';
RIGHT_BRACKET : ']';
LEFT_BRACE : '{';
RIGHT_BRACE : '}';
DOT : '.';
COMMA : ',';
COLON : ':';
EQUAL : '=';
SEMICOLON : ';';
BANG : '!';
DASH : '-';
TILDE : '~';
PLUS : '+';
STAR : '*';
SLASH : '/';
PERCENT : '%';
LEFT_ANGLE : '<';
RIGHT_ANGLE : '>';
VERTICAL_BAR : '|';
CARET : '^';
AMPERSAND : '&';
QUESTION : '?';

WHITESPACE : [ \t\r\n\f]+ -> skip;
LINE_CONTINUATION : '\\' '\r'? '\n' -> skip;
LINE_COMMENT : '//' ~[\r\n]* -> skip;
BLOCK_COMMENT : '/*' .*? '*/' -> skip;
HASH : '#' -> channel(DIRECTIVES), pushMode(DIRECTIVE);

// One directive line: the first MACRO_IDENTIFIER names the directive, the rest are its words.
mode DIRECTIVE;
MACRO_IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_]* -> channel(DIRECTIVES);
MACRO_TEXT : ([0-9.] [a-zA-Z0-9_.]* | ~[a-zA-Z0-9_. \t\r\n\\/] | '/' | '\\') -> channel(DIRECTIVES);
MACRO_SPACE : [ \t\f]+ -> skip;
MACRO_CONTINUATION : '\\' '\r'? '\n' -> skip;
MACRO_LINE_COMMENT : '//' ~[\r\n]* -> skip;
MACRO_BLOCK_COMMENT : '/*' .*? '*/' -> skip;
MACRO_END : '\r'? '\n' -> skip, popMode;
