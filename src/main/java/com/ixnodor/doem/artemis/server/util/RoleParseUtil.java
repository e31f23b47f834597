/*
 * Parses a JSON object mapping role id to role type, such as {"3":0,"1":0}, into a list of role
 * ids, a sorted JSON array string, or every combination of the ids. Each method sorts ids as
 * strings, so "10" comes before "2". The two list methods return an empty list as soon as any role
 * type is "1".
 */
package com.ixnodor.doem.artemis.server.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleParseUtil {
    private static final Logger log = LoggerFactory.getLogger(RoleParseUtil.class);

    /**
     * Returns the sorted keys as a JSON array, e.g. {"3":0,"1":0} gives ["1","3"]. An empty input,
     * an empty object or a parse failure gives "". Role types are not checked here.
     */
    public static String getRolesStrByRolesObj(String rolesObj) {
        try {
            List<String> roleIds = new ArrayList<>();
            ObjectMapper objectMapper = new ObjectMapper();
            //解析role数据
            if (StringUtils.isNotEmpty(rolesObj)) {
                Map<Object, Object> roleMaps = objectMapper.readValue(rolesObj, Map.class);
                for (Map.Entry<Object, Object> entry : roleMaps.entrySet()) {
                    String roleId = entry.getKey().toString();
                    roleIds.add(roleId);
                }
            }
            //重新按照角色id进行排序
            if (CollectionUtils.isNotEmpty(roleIds)) {
                java.util.Collections.sort(roleIds);
                return objectMapper.writeValueAsString(roleIds);
            }
            return "";
        } catch (Exception e) {
            log.error("getRolesStrByRolesObj exception!", e);
            return "";
        }
    }

    /**
     * Returns the sorted ids. If an exception occurs after some ids were added, the list gathered
     * so far is returned without sorting.
     */
    public static List<String> getRolesByRolesObj(String rolesObj) {
        List<String> roleIds = new ArrayList<>();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            //解析role数据
            if (StringUtils.isNotEmpty(rolesObj)) {
                Map<Object, Object> roleMaps = objectMapper.readValue(rolesObj, Map.class);
                for (Map.Entry<Object, Object> entry : roleMaps.entrySet()) {
                    String roleId = entry.getKey().toString();
                    String roleType = entry.getValue().toString();
                    //平台管理员角色不需要根据角色进行分类
                    if (roleType.equalsIgnoreCase("1")) {
                        return new ArrayList<String>();
                    }
                    roleIds.add(roleId);
                }
                //重新按照角色id进行排序
                java.util.Collections.sort(roleIds);
            }
        } catch (Exception e) {
            log.error("getRolesByRolesObj exception!", e);
        }
        return roleIds;
    }

    /**
     * 对内置用户role信息进行分类
     *
     * @param rolesObj 内置用户的roles字段 格式：{"1":0}
     * @return 返回role可能组合的集合
     */
    public static List<String> getAllRolesSubset(String rolesObj) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isEmpty(rolesObj)) {
            return result;
        }
        // universe collects every id joined by commas and is appended last as the full set; the
        // catch path still appends whatever it holds at that point.
        StringBuilder universe = new StringBuilder();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            //解析role数据
            Map<Object, Object> roleMaps = objectMapper.readValue(rolesObj, Map.class);
            List<String> roleList = new ArrayList<>();
            for (Map.Entry<Object, Object> entry : roleMaps.entrySet()) {
                String roleId = entry.getKey().toString();
                String roleType = entry.getValue().toString();
                //平台管理员角色不需要根据角色进行分类
                if (roleType.equalsIgnoreCase("1")) {
                    return new ArrayList<>();
                }
                roleList.add(roleId);
            }
            //重新按照角色id进行排序
            java.util.Collections.sort(roleList);
            //将第一层相关信息提前放置
            List<String> perDivisor = new ArrayList<>();
            List<Integer> perIndex = new ArrayList<>();
            int index = 0;
            // Seeds the size-1 combinations. Each id is stored with its index in the sorted list,
            // so larger sets only extend with ids that come later.
            for (String role : roleList) {
                perDivisor.add(role);
                result.add(role);
                perIndex.add(index++);
                universe.append(role).append(",");
            }
            int depth = 2;
            // For ids 1,2,3, the result becomes 1, 2, 3, then 1,2 / 1,3 / 2,3 from the recursion,
            // then 1,2,3 from universe, giving 2^n - 1 entries. With one id, that id appears
            // twice, and an empty object yields [""].
            getArrayPerDivisor(roleList, perDivisor, perIndex, depth, result);
            if(universe.length() > 0){
                universe.setLength(universe.length() - 1);
            }
            result.add(universe.toString());
            return result;
        } catch (Exception e) {
            log.error("getAllRolesSubset exception!", e);
            result.add(universe.toString());
            return result;
        }
    }

    /**
     * Builds the combinations of size depth by extending each size depth-1 combination with every
     * id after its last index, adding them to result, and then recurses. It stops once depth
     * reaches roles.size(), because the caller adds the full set.
     */
    private static void getArrayPerDivisor(List<String> roles, List<String> descendDivisor, List<Integer> descendIndex,
                                           int depth, List<String> result) {
        if (depth >= roles.size()) {
            return;
        }
        List<String> perDivisor = new ArrayList<>();
        List<Integer> perIndex = new ArrayList<>();
        for (int i = 0; i < descendDivisor.size(); i++) {
            String rolesStr = descendDivisor.get(i);
            int startIndex = descendIndex.get(i);
            for (int j = startIndex + 1; j < roles.size(); j++) {
                String str = rolesStr + "," + roles.get(j);
                perDivisor.add(str);
                perIndex.add(j);
                result.add(str);
            }
        }
        depth++;
        getArrayPerDivisor(roles, perDivisor, perIndex, depth, result);
    }


}
