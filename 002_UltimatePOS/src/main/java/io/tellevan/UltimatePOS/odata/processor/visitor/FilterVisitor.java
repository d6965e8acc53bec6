/*
 * Evaluates an OData $filter expression against one entity, yielding a value for each node of the
 * tree. Olingo walks the expression and calls these visit methods with the results of child nodes
 * already computed. visitMember reads a property value from the entity given to the constructor,
 * and visitLiteral turns literal text into Date, String, BigDecimal or Integer. visitMethodCall
 * and visitBinaryOperator then combine those values into strings and booleans. A null property and
 * the literal 'null' are both carried as the text "null", so equality tests against 'null' match
 * null properties. Unsupported constructs throw ODataApplicationException carrying an HTTP status.
 */
package io.tellevan.UltimatePOS.odata.processor.visitor;

import io.tellevan.UltimatePOS.util.DateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDecimal;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

public class FilterVisitor implements ExpressionVisitor<Object>{

    /**
     * The single entity whose property values every member expression reads; a visitor stays tied
     * to it, so one is made for each entity tested.
     */
    private Entity entity;

    public FilterVisitor(Entity targetEntity){
        this.entity = targetEntity;
    }

    @Override
    public Object visitUnaryOperator(UnaryOperatorKind operator, Object operand)
        throws ExpressionVisitException, ODataApplicationException {
            
            // Only NOT on a Boolean is evaluated; numeric negation, or NOT on anything other than
            // a Boolean, throws 406.
            if (operator == UnaryOperatorKind.NOT && operand instanceof Boolean) {
                return !((Boolean) operand);
              }
          
              throw new ODataApplicationException("Invalid unary operator",
                  HttpStatusCode.NOT_ACCEPTABLE.getStatusCode(), Locale.ROOT, HttpStatusCode.NOT_ACCEPTABLE.getInfo());
    }

    /**
     * Parameters arrive as values already evaluated, in the order they appear in the call; each
     * supported method reads its first one or two by index.
     */
    @Override
    public Object visitMethodCall(MethodKind methodCall, List<Object> parameters)
            throws ExpressionVisitException, ODataApplicationException {

        // Enum.contains(String)
        if(methodCall == MethodKind.CONTAINS && parameters.get(0) instanceof Enum && parameters.get(1) instanceof String){
            // An enum property is matched through its toString text, so contains(p,'END') is true
            // for a constant whose text holds END.
            String valueParam1 = ((Enum) parameters.get(0)).toString();
            String valueParam2 = (String) parameters.get(1);

            return valueParam1.contains(valueParam2);
        }
        
        // Implements Contains restriction
        if (methodCall == MethodKind.CONTAINS) {
            // A null property is not a String, so contains on a null property throws 400 here
            // instead of being compared as "null".
            if (parameters.get(0) instanceof String && parameters.get(1) instanceof String) {
                String valueParam1 = (String) parameters.get(0);
                String valueParam2 = (String) parameters.get(1);
                return valueParam1.contains(valueParam2);
            } else {
                throw new ODataApplicationException("Contains needs two parameters of type Edm.String",
                         HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
            }
        }

        // Implements Tolower restriction
        if (methodCall == MethodKind.TOLOWER) {
            // A null argument becomes the text "null", so tolower(p) eq 'null' is true when p is
            // null.
            if (parameters.get(0) == null) {
                return "null";
            }

            if (parameters.get(0) instanceof String) {
                String tolow = (String) parameters.get(0);
                // toLowerCase without a Locale uses the JVM default locale, so a few letters can
                // lower differently depending on that setting.
                return tolow.toLowerCase();
            }else if (parameters.get(0) instanceof Enum){
                // Enum values are lowered through their toString text; any other type, numbers and
                // dates included, throws 400.
                return ((Enum)parameters.get(0)).toString().toLowerCase();
           
            } else {
                throw new ODataApplicationException("Tolower neet parameter of type Edm.String",
                        HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
            }
        }

        // Implements Toupper
        if (methodCall == MethodKind.TOUPPER) {
            // Handled the same way as tolower: null gives "null", Strings and enums are
            // upper-cased, and anything else throws 400.
            if (parameters.get(0) == null) {
                return "null";
            }

            if (parameters.get(0) instanceof String) {
                String tolow = (String) parameters.get(0);
                return tolow.toUpperCase();
            }else if (parameters.get(0) instanceof Enum){
                return ((Enum)parameters.get(0)).toString().toUpperCase();

            } else {
                throw new ODataApplicationException("Toupper parameter of type Edm.String",
                        HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
            }
        }

        // Implements Startswith
        if (methodCall == MethodKind.STARTSWITH) {
            
            if(parameters.get(0) instanceof Enum){
                // Enum values are tested through their toString text, and the second parameter is
                // taken as the prefix String.
                String property = ((Enum) parameters.get(0)).toString();
                String starts = (String) parameters.get(1);

                if(property == null){
                    property = "null";
                }
                return property.startsWith(starts);
            
            }else if ((parameters.get(0) instanceof String && parameters.get(1) instanceof String) || parameters.get(0) == null) {

                // A null property reaches this branch through the null test in the condition and
                // is read as "null", so startswith(p,'nu') is true when p is null.
                String property = (String) parameters.get(0);
                String starts = (String) parameters.get(1);

                if(property == null){
                    property = "null";
                }
                return property.startsWith(starts);
                
            } else {
                throw new ODataApplicationException("startswith needs two parametes of type Edm.String",
                        HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
            }
        }

        // Implements endswith
        if (methodCall == MethodKind.ENDSWITH) {

            if(parameters.get(0) instanceof Enum){
                
                // Mirrors startswith: enums are tested by their text and a null property as
                // "null", so endswith(p,'ll') is true for a null p.
                String property = ((Enum) parameters.get(0)).toString();
                String ends = (String) parameters.get(1);

                if(property == null){
                    property = "null";
                }
                return property.endsWith(ends);

            
            }else if ((parameters.get(0) instanceof String && parameters.get(1) instanceof String) || parameters.get(0) == null) {
                String property = (String) parameters.get(0);
                String ends = (String) parameters.get(1);

                if(property == null){
                    property = "null";
                }
                return property.endsWith(ends);
                
            } else {
                throw new ODataApplicationException("endswith needs two parametes of type Edm.String",
                        HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
            }
        }

        // Every other method, such as length or substring, ends here with 501.
        throw new ODataApplicationException("Method call " + methodCall + " not implemented",
                HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
    }

    @Override
    public Object visitLiteral(Literal literal)
            throws ExpressionVisitException, ODataApplicationException {

                // The branch is chosen by the literal's EDM type, and the raw text becomes the
                // Java type that values from visitMember are compared against.
                String literalString = literal.getText();

                // For DateTimeOffset and Date
                if(literal.getType() instanceof EdmDateTimeOffset || literal.getType() instanceof EdmDate){

                    // A Date literal is read as the start of that day in the JVM default zone, as
                    // DateUtils does; a DateTimeOffset literal is read with its own offset, with or
                    // without seconds and fractions. Anything else is logged and yields null.
                    try{
                        if(literal.getType() instanceof EdmDate){
                            return DateUtils.asDate(LocalDate.parse(literalString));
                        }
                        return Date.from(OffsetDateTime.parse(literalString).toInstant());
                    }catch(DateTimeParseException e){
                        e.printStackTrace();
                    }

                    return null;

                }else if(literal.getType() instanceof EdmString){ // For STRINGS Implementation

                    // Olingo passes string literals with their single quotes, so "'abc'" becomes
                    // "abc", and the empty literal ('') becomes "".
                    if(literal.getText().length() >= 2){

                        String watch = literalString.substring(1, literalString.length()-1);
                        
                        // A literal 'null' stays the text "null", the same text
                        // evaluateComparisonOperation gives a null property, which is what lets
                        // the two match.
                        if(watch == null || watch.equals("null")){
                            watch = "null";
                        }

                        return watch;
                    }else{
                        // Text shorter than two characters cannot hold a quoted value and yields
                        // null.
                        return null;
                    }

                }else if(literal.getType() instanceof EdmDecimal){ // For Decimal Implementation

                    // Decimal literals keep their exact digits, so 12.50 keeps scale 2; compareTo
                    // later ignores scale, which makes 12.50 eq 12.5 true.
                    BigDecimal d = new BigDecimal(literal.getText());
                    return d;

                }else{ // For Integers Implementations

                    // Every other literal type ends here and must parse as an int; non-numeric
                    // text, or a number outside the int range such as 3000000000, throws 406.
                    try{
                        return Integer.parseInt(literalString);
                    }catch(Exception e){
                        throw new ODataApplicationException("Only numbers Edm.Int32",
                            HttpStatusCode.NOT_ACCEPTABLE.getStatusCode(), Locale.ROOT);
                    }

                }
    }

    @Override
    public Object visitMember(Member member)
            throws ExpressionVisitException, ODataApplicationException {
                // Only the first path segment is examined, and it must be a primitive property;
                // navigation or complex paths are rejected with 406.
                List<UriResource> urisResourceParts = member.getResourcePath().getUriResourceParts();
                
                if (urisResourceParts.isEmpty() || !(urisResourceParts.get(0) instanceof UriResourcePrimitiveProperty)) {
                    throw new ODataApplicationException("Only entity properties", HttpStatusCode.NOT_ACCEPTABLE.getStatusCode(), Locale.ROOT);
                }
            
                final UriResourcePrimitiveProperty uriProperty = (UriResourcePrimitiveProperty) urisResourceParts.get(0);
            
                // The property value is returned as stored, so a null property yields null, which
                // evaluateComparisonOperation later maps to "null".
                return entity.getProperty(uriProperty.getProperty().getName()).getValue();
    }

    @Override
    public Object visitBinaryOperator(BinaryOperatorKind operator, Object left, Object right)
            throws ExpressionVisitException, ODataApplicationException {
                
                // The six comparisons and AND/OR are the only binary operators handled; others,
                // such as add or has, fall through to the 501 below.
                if((operator == BinaryOperatorKind.EQ) || 
                   (operator == BinaryOperatorKind.NE) || 
                   (operator == BinaryOperatorKind.GE) || 
                   (operator == BinaryOperatorKind.GT) || 
                   (operator == BinaryOperatorKind.LE) || 
                   (operator == BinaryOperatorKind.LT)){
                       return evaluateComparisonOperation(operator, left, right);
                }else if((operator == BinaryOperatorKind.AND) || (operator == BinaryOperatorKind.OR)){
                        return evaluateBooleanOperation(operator, left, right);
                }
                
                throw new ODataApplicationException("Binary operation " + operator.name() + " is not implemented",
                HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT, HttpStatusCode.NOT_IMPLEMENTED.getInfo());
    }

    /**
     * Always throws 501, so the return null after each call to it is never reached.
     */
    private void unsupportedOperation(String operation) throws ODataApplicationException
    {
        throw new ODataApplicationException("Operation or expressition " + operation +" is not implemented",
        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT, HttpStatusCode.NOT_IMPLEMENTED.getInfo());
    }

    /**
     * Enum literals in a filter are refused with 501, although enum property values are still
     * compared through their text elsewhere in this class.
     */
    @Override
    public Object visitEnum(EdmEnumType type, List<String> enumValues)
            throws ExpressionVisitException, ODataApplicationException {
        unsupportedOperation("Enum type");
        return null;
    }

    @Override
    public Object visitLambdaReference(String variableName)
            throws ExpressionVisitException, ODataApplicationException {
        unsupportedOperation("lambda reference");
        return null;
    }

    @Override
    public Object visitTypeLiteral(EdmType type)
            throws ExpressionVisitException, ODataApplicationException {
        unsupportedOperation("literal type");
        return null;
    }

    @Override
    public Object visitAlias(String aliasName)
            throws ExpressionVisitException, ODataApplicationException {
        unsupportedOperation("allias name");
        return null;
    }

    @Override
    public Object visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression)
            throws ExpressionVisitException, ODataApplicationException {
        unsupportedOperation("lambda expresions");
        return null;
    }

    /**
     * This overload carries a list on the right side, as the in operator does, and always refuses
     * it with 501.
     */
    @Override
    public Object visitBinaryOperator(BinaryOperatorKind operator, Object left, List<Object> right)
            throws ExpressionVisitException, ODataApplicationException {
        unsupportedOperation(operator.name());
        return null;
    }

    /** Compares left with right using the given comparison operator */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Object evaluateComparisonOperation(BinaryOperatorKind operator, Object left, Object right) throws ODataApplicationException{
        // A null left side is compared as the String "null", so the property eq 'null' test holds
        // for null properties; the right side is then compared by its text too.
        if (left == null){
            left = "null";
            right = String.valueOf(right);
        }
        
        // Every branch below either assigns result or throws, so the initial -1 is never used as
        // is.
        int result = -1;
        
        // The right side is cast to the left side's type, except that a BigDecimal left side also
        // takes a whole-number right side. Other mixed types, such as an Integer property against
        // a decimal literal, throw ClassCastException.
        if(left instanceof BigDecimal){
            // The right side is rebuilt from its text, so a left value of 10.5 against an Integer
            // 10 compares 10.5 with 10, gives 1, and makes gt true.
            result = ((Comparable)left).compareTo(new BigDecimal(right.toString()));        
        }else if(left instanceof Integer){
            result = ((Integer) left).compareTo((Integer) right);
        }else if(left instanceof String){
            // Strings compare by UTF-16 code units, so 'apple' lt 'Banana' is false because 'a'
            // sorts after 'B'.
            result = ((String)left).compareTo((String) right);
        }else if(left instanceof Boolean){
            result = ((Boolean)left).compareTo((Boolean) right);
        }else if(left instanceof Date){
            // Both sides go through DateUtils to LocalDateTime before comparing, so the right side
            // must be a Date, which is what visitLiteral returns for Date and DateTimeOffset
            // literals.
            LocalDateTime localLeft = DateUtils.asLocalDateTime((Date)left);
            LocalDateTime localRight = DateUtils.asLocalDateTime((Date)right);
            result = localLeft.compareTo(localRight);
        }else if(left instanceof Enum){
            // Compared by its String value
            result = ((Enum)left).toString().compareTo((String) right);
        }else {
            throw new ODataApplicationException("Class " + left.getClass().getCanonicalName() + " not expected",
             HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT, HttpStatusCode.INTERNAL_SERVER_ERROR.getInfo());
        }

        // The sign of result picks the answer; for example, a result of 0 gives true for eq, ge
        // and le. The final else serves lt, the only operator left of the six passed in.
        if(operator == BinaryOperatorKind.EQ){
            return result == 0;
        }else if(operator == BinaryOperatorKind.NE){
            return result != 0;
        }else if(operator == BinaryOperatorKind.GE){
            return result >= 0;
        }else if(operator  == BinaryOperatorKind.GT){
            return result > 0;
        }else if(operator == BinaryOperatorKind.LE){
            return result <= 0;
        }else{
            return result < 0;
        } 
    }
    
    /** Evaluates AND / OR on two boolean operands */
    private Object evaluateBooleanOperation(BinaryOperatorKind operator, Object left, Object right) throws ODataApplicationException{
        // Both operands were evaluated before this call, so nothing short-circuits; a non-Boolean
        // on either side, such as a bare property, throws 400.
        if(left instanceof Boolean && right instanceof Boolean){
            Boolean valueLeft = (Boolean) left;
            Boolean valueRight = (Boolean) right;

            if(operator == BinaryOperatorKind.AND)
                return valueLeft.booleanValue() && valueRight.booleanValue();
            else 
                return valueLeft.booleanValue() || valueRight.booleanValue(); 
        } else{
			throw new ODataApplicationException("Boolean operations needs two numeric operands",
            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
		}
    }

    /** Evaluates an arithmetic operation on two integer operands */
    @SuppressWarnings("unused")
    private Object evaluateArithmeticOperation(BinaryOperatorKind operator, Object left, Object right) 
        throws ODataApplicationException {

        if(left instanceof Integer && right instanceof Integer){
            Integer valueLeft = (Integer) left;
            Integer valueRight = (Integer) right;

            if(operator == BinaryOperatorKind.ADD)
                return valueLeft.intValue() + valueRight.intValue();
            else if(operator == BinaryOperatorKind.SUB)
                return valueLeft.intValue() - valueRight.intValue();
            else if(operator == BinaryOperatorKind.MUL)
                return valueLeft.intValue() * valueRight.intValue();
            else if(operator == BinaryOperatorKind.DIV)
                return valueLeft.intValue() / valueRight.intValue();
            else 
                return valueLeft.intValue() % valueRight.intValue();
            
        } else{
            throw new ODataApplicationException("Arithmetic operations needs two numeric operands",
            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
        }
    } 
}
