/*
 * Joins strings either with a given delimiter or as comma-separated quoted values, presizing the
 * builder from the first element's length.
 */
package com.elmetia.qiniu.android.common;

/**
 * 处理字符串的小智能
 *
 */
public final class StringUtils
{
    /**
     * 将字符串数组使用指定的delimit连接起来
     *
     * @param array    被连接的字符串数组
     * @param delimit    连接符
     */
    public static String join(String[] array, String delimit)
    {
        String result = null;

        //处理字符串数组为空的情况
        if (array == null)
        {
            // A null array gives null rather than an empty string.
            result = null;
        }
        else
        {
            int total = array.length;
            int delimitCount = (delimit == null || delimit.equals("")) ? 0 : delimit.length();
            int estimateSize = (0 == total) ? 0 : (total * (delimitCount + (array[0] == null ? 16 : array[0].length())));
            StringBuilder buffer = new StringBuilder(estimateSize);

            for (int i = 0; i < total; i++)
            {
                if (i > 0)
                {
                    buffer.append(delimit);
                }
                // A null element adds nothing, but its delimiter is still written, so {"a", null,
                // "b"} joined with "," gives "a,,b".
                if (array[i] != null)
                {
                    buffer.append(array[i]);
                }
            }

            result = buffer.toString();
        }

        return result;
    }

    /**
     * 将字符串数组拼接起来的快速方案
     *
     * @param array    将要拼接的字符串数组
     */
    public static String quoteJoin(String[] array)
    {
        // The array must be non-empty, since array[0] sizes the buffer. The 3 allows for two
        // quotes and one comma per element, so {"a", "b"} gives "a","b".
        int total = array.length;
        int itemCount = 3;
        int estimateSize = total * (itemCount + array[0].length());
        StringBuilder buffer = new StringBuilder(estimateSize);

        for (int i = 0; i < total; i++)
        {
            if (i > 0)
            {
                buffer.append(',');
            }

            buffer
                .append('\"')
                .append(array[i])
                .append('\"');
        }

        return buffer.toString();
    }
}
