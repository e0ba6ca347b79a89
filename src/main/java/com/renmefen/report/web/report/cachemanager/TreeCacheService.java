package com.renmefen.report.web.report.cachemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.report.web.report.mapper.RepOrganMapper;
import com.renmefen.report.web.report.model.Node;
import com.renmefen.report.web.report.model.RepDict;
import com.renmefen.report.web.report.model.RepOrgan;
import com.renmefen.report.web.report.service.RepDictService;

import tk.mybatis.mapper.entity.Example;

/**
 * Organ trees (rpt_organ), named by the rpt_dict entries of type "11" (key = tree id, the first
 * entry is the default tree). They are read once, on first use, into a static cache:
 * tree id -> organ code -> Node.
 */
@Service
public class TreeCacheService {

    /** Dictionary type naming the organ trees. */
    private static final String TREE_DICT_TYPE = "11";

    /**
     * This class never refreshes the cache. It is volatile so other threads see the fully loaded
     * map that is published under the lock.
     */
    private static volatile Map<String, Map<String, Node>> dicCache;
    /**
     * Set in register() so that the static getDicCache() can reach the injected mappers.
     */
    private static volatile TreeCacheService instance;

    @Resource
    private RepOrganMapper repOrganMapper;
    @Resource
    private RepDictService repDictService;

    @PostConstruct
    private void register() {
        // Static callers can load the cache only after Spring has created this bean.
        instance = this;
    }

    /**
     * The cache: tree id -> (organ code -> node), loaded on the first call.
     */
    public static Map<String, Map<String, Node>> getDicCache() {
        // The volatile field is read once into a local, so the fast path needs no lock after
        // loading.
        Map<String, Map<String, Node>> cache = dicCache;
        if (cache == null) {
            synchronized (TreeCacheService.class) {
                if (dicCache == null) {
                    // A call before the bean exists throws, and the cache stays null so a later
                    // call can load it.
                    if (instance == null) {
                        throw new IllegalStateException("TreeCacheService is not initialised");
                    }
                    dicCache = instance.loadTrees();
                }
                cache = dicCache;
            }
        }
        return cache;
    }

    private Map<String, Map<String, Node>> loadTrees() {
        Example example = new Example(RepOrgan.class);
        // Sorting by tree, then organ code, gives each tree map, each children list and the root
        // search in getRootId organ code order.
        example.orderBy("treeId").asc().orderBy("organCode").asc();
        List<RepOrgan> organs = repOrganMapper.selectByExample(example);
        Map<String, Map<String, Node>> trees = new LinkedHashMap<String, Map<String, Node>>();
        for (RepOrgan organ : organs) {
            Map<String, Node> tree = trees.get(organ.getTreeId());
            if (tree == null) {
                tree = new LinkedHashMap<String, Node>();
                trees.put(organ.getTreeId(), tree);
            }
            // An empty parent code is stored as null, so both forms mark a root.
            String parent = StringUtils.isEmpty(organ.getParentCode()) ? null : organ.getParentCode();
            tree.put(organ.getOrganCode(), new Node(organ.getOrganCode(), organ.getOrganName(), parent));
        }
        // Parents are linked in a second pass because a parent may sort after its child. A node
        // whose parent code is not in the same tree stays unlinked.
        for (Map<String, Node> tree : trees.values()) {
            for (Node node : tree.values()) {
                Node parent = node.getParent() == null ? null : tree.get(node.getParent());
                if (parent != null) {
                    if (parent.getChildren() == null) {
                        parent.setChildren(new ArrayList<Node>());
                    }
                    parent.getChildren().add(node);
                }
            }
        }
        // Only the outer map is read-only; the tree maps and nodes inside it can still be changed.
        return Collections.unmodifiableMap(trees);
    }

    /** The tree of that id; an empty id means the default tree. Null when unknown. */
    private Map<String, Node> getTree(String treeId) {
        String id = treeId;
        // An empty id resolves through the first type "11" dictionary entry; with no entry there
        // is no tree.
        if (StringUtils.isEmpty(id)) {
            RepDict dic = getDefaultDic(TREE_DICT_TYPE);
            if (dic == null) {
                return null;
            }
            id = dic.getKey();
        }
        return getDicCache().get(id);
    }

    private Node getNode(String treeId, String organCode) {
        Map<String, Node> tree = getTree(treeId);
        return tree == null || organCode == null ? null : tree.get(organCode);
    }

    /** Adds the node and its descendants down to depth levels below it, parents first. */
    private static void collect(Node node, int depth, List<Node> result) {
        result.add(node);
        // Depth 0 or less adds only the node itself.
        if (depth > 0 && node.getChildren() != null) {
            for (Node child : node.getChildren()) {
                collect(child, depth - 1, result);
            }
        }
    }

    private List<Node> subTree(String treeId, String organCode, Integer depth) {
        List<Node> result = new ArrayList<Node>();
        Node node = getNode(treeId, organCode);
        if (node != null) {
            // A null depth means direct children. Example: depth 2 from A with child B and
            // grandchild C gives A, B, C.
            collect(node, depth == null ? 1 : depth, result);
        }
        return result;
    }

    /**
     * Code -> name of the organ itself (first) and its descendants down to depth levels (1 =
     * direct children). Empty when the organ is not in the tree.
     */
    public Map<String, String> getChildrens(String treeId, String organCode, Integer depth) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Node node : subTree(treeId, organCode, depth)) {
            result.put(node.getKey(), node.getName());
        }
        return result;
    }

    /**
     * Codes of the organ itself (first) and its descendants down to depth levels, as a new
     * mutable list. Empty when the organ is not in the tree.
     */
    public List<String> getChildren(String treeId, String organCode, Integer depth) {
        List<String> result = new ArrayList<String>();
        for (Node node : subTree(treeId, organCode, depth)) {
            result.add(node.getKey());
        }
        return result;
    }

    /** The root organ code of the tree (empty id = default tree); null when the tree is unknown. */
    public String getRootId(String treeId) {
        Map<String, Node> tree = getTree(treeId);
        if (tree == null) {
            return null;
        }
        for (Node node : tree.values()) {
            // A parent code missing from this tree also counts as a root. With several roots, the
            // lowest organ code is returned.
            if (node.getParent() == null || !tree.containsKey(node.getParent())) {
                return node.getKey();
            }
        }
        return null;
    }

    /** The first dictionary entry of that type (for type "11" the default organ tree), or null. */
    public RepDict getDefaultDic(String type) {
        List<RepDict> dicts = repDictService.getDictByType(type);
        // The first entry in the order getDictByType returns is taken as the default.
        return dicts.isEmpty() ? null : dicts.get(0);
    }

    /**
     * The organ and its whole subtree as one JSON object {"id","name","children":[...]}
     * (children only on organs that have some); "" when the organ is not in the tree.
     */
    public String getOrganTreeJson(String treeId, String organId) {
        Node node = getNode(treeId, organId);
        return node == null ? "" : toJson(node).toJSONString();
    }

    private static JSONObject toJson(Node node) {
        // An ordered JSONObject keeps insertion order, so the output reads id, name, children.
        JSONObject json = new JSONObject(true);
        json.put("id", node.getKey());
        json.put("name", node.getName());
        // Leaves get no children key at all, not an empty array.
        if (node.getChildren() != null) {
            JSONArray children = new JSONArray();
            for (Node child : node.getChildren()) {
                children.add(toJson(child));
            }
            json.put("children", children);
        }
        return json;
    }
}
