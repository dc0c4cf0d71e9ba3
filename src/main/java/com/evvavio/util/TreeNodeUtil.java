/*
 * Builds a forest of JSON nodes from flat rows linked by id and pid, in two passes. The first pass
 * converts each row, makes its node, and records the node by id and the row's pid, in input order.
 * The second pass appends each node to the "children" of the node its pid names, or to the roots
 * when no such node exists. Roots and each children array therefore keep the order of the input
 * rows, and a repeated id replaces the earlier node while keeping its position.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把树形数据（TreeBean 的行：id、pid）组装为树：每个节点的子节点放在 "children" 中，
 * pid 为空、"-1" 或不在本组数据中的行作为根节点，顺序与原数据一致。
 */
public class TreeNodeUtil {

    /**
     * 树节点的输出格式，由 Controller.getTreeNode() 提供
     */
    public interface ITreeNode {
        /**
         * 节点中是否保留 id、pid、parentIds 等标识字段（请求参数 showIds）
         */
        void setShowIds(Boolean showIds);

        /**
         * 把一行数据转为节点（不含 children）
         */
        JSONObject getNode(JSONObject row);
    }

    private final List<?> rows;
    private final ITreeNode node;
    private final boolean emptyChildren;

    /**
     * @param rows 数据行（对象或 JSONObject）
     * @param node 节点格式，为 null 时节点为整行数据
     * @param emptyChildren 叶子节点是否也带空的 "children"
     */
    public TreeNodeUtil(List<?> rows, ITreeNode node, boolean emptyChildren) {
        this.rows = rows;
        this.node = node;
        this.emptyChildren = emptyChildren;
    }

    public JSONArray getTree() {
        JSONArray roots = new JSONArray();
        if (null == rows) {
            return roots;
        }
        Map<String, JSONObject> nodes = new LinkedHashMap<>();
        Map<String, String> pids = new HashMap<>();
        for (Object row : rows) {
            JSONObject json = JsonUtil.toJSON(row);
            if (null == json) {
                continue;
            }
            // Without a format the node is a copy of the row, so adding "children" to it leaves
            // json untouched.
            JSONObject n = null == node ? json.clone() : node.getNode(json);
            if (emptyChildren) {
                n.put("children", new JSONArray());
            }
            // 没有 id 的行只能作为根节点
            String id = json.getString("id");
            // A row without an id is keyed by NUL plus the current count (the third node gets "\0"
            // + 2), so two such rows never share a key and no pid can name them.
            String key = null == id ? "\0" + nodes.size() : id;
            nodes.put(key, n);
            pids.put(key, json.getString("pid"));
        }
        for (Map.Entry<String, JSONObject> e : nodes.entrySet()) {
            String pid = pids.get(e.getKey());
            // A pid naming the node itself, or naming no row, makes the node a root; a pid of "-1"
            // is a root only when no row has id "-1".
            JSONObject parent = null == pid || pid.equals(e.getKey()) ? null : nodes.get(pid);
            if (null == parent) {
                roots.add(e.getValue());
            } else {
                JSONArray children = parent.getJSONArray("children");
                // When emptyChildren is false the array is created only for the first child, so
                // leaves carry no "children" key.
                if (null == children) {
                    children = new JSONArray();
                    parent.put("children", children);
                }
                children.add(e.getValue());
            }
        }
        return roots;
    }
}
