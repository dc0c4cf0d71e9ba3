package com.evvavio.model;

import com.evvavio.util.sql.annotation.EvvavioColumn;

import lombok.Getter;
import lombok.Setter;

/**
 * 树形结构对象: pid 为父级ID，level 从 0 开始，parentIds / parentNames 为从根到本节点的 id / 名称 (逗号分隔)。
 */
@Getter
@Setter
public abstract class TreeBean extends BaseBean {

    @EvvavioColumn(label = "父级ID")
    private String pid;

    @EvvavioColumn(label = "层级")
    private Integer level;

    @EvvavioColumn(label = "父级ID路径")
    private String parentIds;

    @EvvavioColumn(label = "父级名称路径")
    private String parentNames;

    @EvvavioColumn(label = "名称")
    private String name;

    /** 修改时是否重新计算 level / parentIds / parentNames (null 视为 true) */
    private Boolean recalculate;

    /** 删除时是否一并删除子级 */
    private Boolean delChildren;
}
