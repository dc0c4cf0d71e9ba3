package com.evvavio.util.sql;

import com.evvavio.exception.AppErrorException;
import com.evvavio.model.sql.BetweenCondition;
import com.evvavio.model.sql.EndsWithCondition;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.FindInSetCondition;
import com.evvavio.model.sql.GeCondition;
import com.evvavio.model.sql.GtCondition;
import com.evvavio.model.sql.InCondition;
import com.evvavio.model.sql.IsNotNullCondition;
import com.evvavio.model.sql.IsNullCondition;
import com.evvavio.model.sql.LeCondition;
import com.evvavio.model.sql.LikeCondition;
import com.evvavio.model.sql.LtCondition;
import com.evvavio.model.sql.NeCondition;
import com.evvavio.model.sql.NotBetweenCondition;
import com.evvavio.model.sql.NotInCondition;
import com.evvavio.model.sql.NotLikeCondition;
import com.evvavio.model.sql.StartsWithCondition;
import com.evvavio.model.sql.WhereCondition;

/**
 * 把一个请求参数（或关联条件 "name=value"）转为查询条件。值的写法：
 * <pre>
 * v                 name = v（不含下列前缀的值，原样比较）
 * eq:v              name = v（v 本身以某个前缀开头时用）
 * ne:v              name &lt;&gt; v
 * gt:v ge:v lt:v le:v   name &gt; / &gt;= / &lt; / &lt;= v
 * like:v notlike:v  name LIKE / NOT LIKE '%v%'
 * startswith:v      name LIKE 'v%'
 * endswith:v        name LIKE '%v'
 * in:a,b,c          name IN ('a','b','c')
 * notin:a,b         name NOT IN ('a','b')
 * between:a,b       name BETWEEN a AND b（notbetween:a,b 取反；须正好两个值）
 * findinset:v       FIND_IN_SET(v, name)
 * null / notnull    name IS NULL / IS NOT NULL（整个值）
 * </pre>
 * 前缀不区分大小写，到第一个冒号为止；其后的部分原样作为值（in/notin/between 按逗号拆分）。
 * 值为 null 或空白时返回 null（不加条件）。name 原样保留，由 MapperUtil 转为列名。
 */
public class ConditionUtil {

    public static WhereCondition getUrlCondition(String name, String value) {
        if (null == name || null == value || value.trim().isEmpty()) {
            return null;
        }
        if ("null".equalsIgnoreCase(value.trim())) {
            return new IsNullCondition(name);
        }
        if ("notnull".equalsIgnoreCase(value.trim())) {
            return new IsNotNullCondition(name);
        }
        int index = value.indexOf(':');
        String op = index > 0 ? value.substring(0, index).toLowerCase() : "";
        String v = value.substring(index + 1);
        switch (op) {
            case "eq":
                return new EqCondition(name, v);
            case "ne":
                return new NeCondition(name, v);
            case "gt":
                return new GtCondition(name, v);
            case "ge":
                return new GeCondition(name, v);
            case "lt":
                return new LtCondition(name, v);
            case "le":
                return new LeCondition(name, v);
            case "like":
                return new LikeCondition(name, v);
            case "notlike":
                return new NotLikeCondition(name, v);
            case "startswith":
                return new StartsWithCondition(name, v);
            case "endswith":
                return new EndsWithCondition(name, v);
            case "in":
                return new InCondition(name, v.split(",", -1));
            case "notin":
                return new NotInCondition(name, v.split(",", -1));
            case "between":
            case "notbetween":
                String[] ab = v.split(",", -1);
                if (ab.length != 2) {
                    throw new AppErrorException("参数:" + name + " 的值 " + value + " 须为 between:开始值,结束值");
                }
                return "between".equals(op) ? new BetweenCondition(name, ab[0], ab[1])
                        : new NotBetweenCondition(name, ab[0], ab[1]);
            case "findinset":
                return new FindInSetCondition(name, v);
            default:
                return new EqCondition(name, value);
        }
    }
}
