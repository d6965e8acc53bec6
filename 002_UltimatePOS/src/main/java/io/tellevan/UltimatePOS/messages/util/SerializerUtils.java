/*
 * Static helpers that turn loosely typed message values into the date, time and numeric types the
 * serializers set on domain objects; the values may be strings, boxed numbers or maps of fields. A
 * further helper writes the common message header keys. Each parse method checks the runtime type
 * with instanceof and returns null for any type it does not handle, including null itself, so
 * callers can pass a missing map entry straight in. Parsing failures inside a handled type are not
 * caught and surface as runtime exceptions.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.math.NumberUtils;

public class SerializerUtils
{

    public static LocalDateTime parseObjectIntoLocalDateTime(Object time)
    {
        // Text is read with LocalDateTime.parse, so it must be an ISO local date-time such as
        // 2020-03-04T10:15:30; any other text throws DateTimeParseException.
        if ( time instanceof String )
        {
            String stime = (String) time;
            return LocalDateTime.parse(stime);
        } else if ( time instanceof Map )
        {
            // The map form carries one Integer per field under the keys below. A missing key fails
            // on unboxing with NullPointerException, a non-Integer value throws
            // ClassCastException, and an out-of-range value such as monthValue 13 makes
            // LocalDateTime.of throw.
            Map<String, Object> date = (Map<String, Object>) time;
            return LocalDateTime
                .of(((Integer) date.get("year")).intValue(), ((Integer) date.get("monthValue")).intValue(), ((Integer) date.get("dayOfMonth")).intValue(),
                    ((Integer) date.get("hour")).intValue(), ((Integer) date.get("minute")).intValue(), ((Integer) date.get("second")).intValue(),
                    ((Integer) date.get("nano")).intValue());
        } else
        {
            return null;
        }

    }

    public static Instant parseObjectIntoInstant(Object time)
    {
        if ( time instanceof String )
        {
            String stime = (String) time;
            // Expects ISO instant text in UTC, for example 2020-03-04T10:15:30Z.
            return Instant.parse(stime);
        } else if ( time instanceof Map )
        {
            Map<String, Object> date = (Map<String, Object>) time;
            throw new NotImplementedException("Method not yet implemented");
        } else
        {
            return null;
        }

    }

    public static BigDecimal parseObjectIntoBigDecimal(Object value)
    {
        if ( value instanceof String )
        {
            String squantity = (String) value;
            // Text that isCreatable rejects falls through to the final return and yields null
            // rather than throwing.
            if ( NumberUtils.isCreatable(squantity) )
            {
                return new BigDecimal(squantity);
            }

        } else if ( value instanceof Integer )
        {
            return new BigDecimal(((Integer) value).intValue());
        } else if ( value instanceof Double )
        {
            // valueOf goes through the double's shortest decimal string, so 0.1 becomes exactly
            // 0.1.
            return BigDecimal.valueOf(((Double) value).doubleValue());
        } else if ( value instanceof Float )
        {
            return new BigDecimal(((Float) value).floatValue());
        }
        return null;
    }

    public static BigInteger parseObjectIntoBigInteger(Object value)
    {
        if ( value instanceof String )
        {
            String squantity = (String) value;
            if ( NumberUtils.isCreatable(squantity) )
            {
                // Going through BigDecimal lets decimal and exponent text parse. toBigInteger then
                // drops the fraction toward zero, so "12.9" gives 12 and "-2.5" gives -2.
                return new BigDecimal(squantity).toBigInteger();
            }

        } else if ( value instanceof Integer )
        {
            return new BigInteger(((Integer) value).toString());
        } else if ( value instanceof Double )
        {
            // longValue truncates toward zero, so 7.8 gives 7; values beyond the long range
            // saturate at Long.MAX_VALUE or Long.MIN_VALUE.
            return BigInteger.valueOf(((Double) value).longValue());
        } else if ( value instanceof Float )
        {
            return BigInteger.valueOf(((Float) value).longValue());
        }
        return null;
    }

    public static Integer parseObjectIntoInteger(Object value)
    {
        if ( value instanceof String )
        {
            String squantity = (String) value;
            if ( NumberUtils.isCreatable(squantity) )
            {
                // The fraction is dropped first, then intValueExact throws ArithmeticException if
                // the whole part leaves the int range, so "12.9" gives 12 while "3000000000"
                // throws.
                return new Integer(new BigDecimal(squantity).toBigInteger().intValueExact());
            }

        } else if ( value instanceof Integer )
        {
            return new Integer(((Integer) value).toString());
        } else if ( value instanceof Double )
        {
            return new Integer(((Double) value).intValue());
        } else if ( value instanceof Float )
        {
            return new Integer(((Float) value).intValue());
        }
        return null;
    }

    public static Long parseObjectIntoLong(Object value)
    {
        if ( value instanceof String )
        {
            String squantity = (String) value;
            if ( NumberUtils.isCreatable(squantity) )
            {
                // Uses the same truncate-then-check as the Integer parser, but against the long
                // range, so "9.7" gives 9 and a 20-digit value throws ArithmeticException.
                return new Long(new BigDecimal(squantity).toBigInteger().longValueExact());
            }

        } else if ( value instanceof Integer )
        {
            return new Long(((Integer) value).intValue());
        } else if ( value instanceof Double )
        {
            return new Long(((Double) value).longValue());
        } else if ( value instanceof Float )
        {
            return new Long(((Float) value).longValue());
        }
        return null;
    }

    public static LocalDate parseObjectIntoLocalDate(Object time)
    {
        if ( time instanceof String )
        {
            String stime = (String) time;
            return LocalDate.parse(stime);
        } else if ( time instanceof Map )
        {
            // Only the three date keys are read; like the date-time map form, they must be present
            // as Integers.
            Map<String, Object> date = (Map<String, Object>) time;
            return LocalDate
                .of(((Integer) date.get("year")).intValue(), ((Integer) date.get("monthValue")).intValue(), ((Integer) date.get("dayOfMonth")).intValue());
        } else
        {
            return null;
        }

    }

    public static Boolean isNull(Object obj)
    {
        return obj != null;
    }

    /**
     * Writes the three header keys every outgoing message carries, replacing any values already
     * under those keys. uuid and messageAction must be non-null because toString and name are
     * called on them.
     */
    public static void setDefaultsToMessage(Map<String, Object> message, MessageAction messageAction, UUID uuid, String typeName)
    {
        message.put("messageUUID", uuid.toString()); //Message UUID
        message.put("type", typeName);
        message.put("messageAction", messageAction.name());
    }
}
