grammar SimpleLanguage;

simplelanguage : function* EOF ;

function : 'function' IDENTIFIER '(' (IDENTIFIER (',' IDENTIFIER)*)? ')' block ;

lambda : 'lambda' '(' (IDENTIFIER (',' IDENTIFIER)*)? ')' block ;

// The body of a loop: the block that break and continue leave.
label_block : block ;

block : '{' statement* '}' ;

statement
    : while_statement
    | if_statement
    | return_statement
    | 'break' ';'
    | 'continue' ';'
    | expression ';'
    ;

while_statement : 'while' '(' expression ')' label_block ;

if_statement : 'if' '(' expression ')' block ('else' block)? ;

return_statement : 'return' expression? ';' ;

expression
    : factor '=' expression
    | middle_term ('||' middle_term)*
    ;

middle_term : logic_term ('&&' logic_term)* ;

logic_term : logic_factor (('<' | '<=' | '>' | '>=' | '==' | '!=') logic_factor)? ;

logic_factor : '!' logic_factor | arithmetic ;

arithmetic : term (('+' | '-') term)* ;

term : single_factor (('*' | '/') single_factor)* ;

single_factor : '-' single_factor | factor ;

factor
    : ( IDENTIFIER
      | STRING
      | NUMBER
      | 'null'
      | '(' expression ')'
      | lambda
      | 'import' '(' expression ')'
      | 'append' '(' expression ',' expression ')'
      | 'insert' '(' expression ',' expression ',' expression ')'
      | 'slice' '(' expression ',' expression ',' expression ')'
      | 'remove' '(' expression ',' expression ')'
      ) member_expression*
    ;

member_expression
    : '(' (expression (',' expression)*)? ')'
    | '.' (IDENTIFIER | 'import' | 'append' | 'insert' | 'slice' | 'remove')
    | '[' expression ']'
    ;

IDENTIFIER : [a-zA-Z_$] [a-zA-Z_$0-9]* ;
STRING : '"' ~["\r\n]* '"' ;
NUMBER : [0-9]+ ('.' [0-9]+)? ;
WS : [ \t\r\n]+ -> skip ;
COMMENT : '/*' .*? '*/' -> skip ;
LINE_COMMENT : '//' ~[\r\n]* -> skip ;
