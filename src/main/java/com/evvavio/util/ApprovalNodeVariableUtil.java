/*
 * Fetches the variables configured for one approval model and node through a Feign-backed GET,
 * then fills each variable's value from the caller's bean lists according to its type. Each
 * variable's code is split at its first underscore into a key that picks a list from beanMap and a
 * column part. createBody then sets the value as anchor markup, file links, template text or a
 * fixed string. The method returns the same list the service gave, with values set on its elements
 * in place.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evvavio.cms.model.ApprovalNodeVariable;
import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.feign.util.FeignFactory;
import com.evvavio.file.model.EvvavioAppFile;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ApprovalNodeVariableUtil {

    //文件调用
    private JoyaFeignService<EvvavioAppFile> joyaFeignService = FeignFactory
            .make(EvvavioAppFile.class);

    //节点调用
    private JoyaFeignService<ApprovalNodeVariable> nodeService = FeignFactory
            .make(ApprovalNodeVariable.class);




    /**
     * 初始化自定义节点变量
     * @param approvalModelId
     * @param approvalNodeId
     */
    public List<ApprovalNodeVariable> initVariable(String approvalModelId,String approvalNodeId, Map<String, List<?>> beanMap) {
        String url =  "/cms/approval_node_variables";
        JSONObject params = new JSONObject();
        params.put("paramkeys","approvalModelId,approvalNodeId");
        params.put("approvalModelId",approvalModelId);
        params.put("approvalNodeId",approvalNodeId);
        List<ApprovalNodeVariable>  approvalNodeVariableList = nodeService.executeGetApi(url,params,new TypeReference<List<ApprovalNodeVariable>>(){});

        // A null result from the service skips all work and is returned as null.
        if(null != approvalNodeVariableList){
            JSONObject body = new JSONObject();
            for (ApprovalNodeVariable approvalNodeVariable : approvalNodeVariableList){
                String code = approvalNodeVariable.getCode();
                if(null != code) {
                    // For example, code "order_amount" gives beanKey "order" and tableColumn
                    // "amount". A code with no underscore is skipped and keeps whatever value the
                    // service returned.
                    int index = code.indexOf("_");
                    if (-1 != index) {
                        String beanKey = code.substring(0, index);
                        String tableColumn = code.substring(index + 1);
                        String nodeName = approvalNodeVariable.getName();
                        String nodeType = approvalNodeVariable.getType();
                        // A null merge flag counts as false, so only the first object of the list
                        // is used.
                        boolean merge = (approvalNodeVariable.getMerge() == null) ? false : approvalNodeVariable.getMerge();
                        // Any exception for one variable, including a null nodeType in the switch,
                        // is printed and the loop moves on to the next variable.
                        try {
                            createBody(beanMap.get(beanKey), nodeName, nodeType, merge, tableColumn, approvalNodeVariable, body);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return approvalNodeVariableList;
    }

    /**
     * Returns without change when the list is null or empty or the variable has no url. Each type
     * is matched by an English or a Chinese label. An unmatched type leaves the value as it was
     * but still adds the variable to body.
     */
    private void createBody(List<?> objList, String nodeName, String nodeType, boolean merge,
                                        String tableColumn,  ApprovalNodeVariable approvalNodeVariable, JSONObject body) throws Exception {
        if (null != objList && objList.size() > 0) {
            StringBuilder url = new StringBuilder();
            // This url acts as the href template for links, as the text template for plain types,
            // or as the literal value for fixed types.
            String templateUrl = approvalNodeVariable.getUrl();
            if(templateUrl == null){
                return;
            }
            switch (nodeType) {
                case "Url":
                case "连接":
                    if (merge) {
                        for (Object obj : objList) {
                            // Here tableColumn is itself passed to StringTemplateUtil as a
                            // template for the link text, built from the same object's JSON as the
                            // href.
                            String value = StringTemplateUtil.getString(tableColumn, JsonUtil.toJSON(obj));
                            url.append("<a href='").append(escapeHtml(StringTemplateUtil.getString(templateUrl, JsonUtil.toJSON(obj))))
                                    .append("'>").append(escapeHtml(value)).append("</a>;");
                        }
                        // Drops the trailing ';'. Two objects give "<a href='x'>A</a>;<a
                        // href='y'>B</a>". The list is non-empty, so at least one anchor was
                        // appended.
                        url = new StringBuilder(url.substring(0, url.length() - 1));
                    } else {
                        String value = StringTemplateUtil.getString(tableColumn, JsonUtil.toJSON(objList.get(0)));
                        url.append("<a href='").append(escapeHtml(StringTemplateUtil.getString(templateUrl, JsonUtil.toJSON(objList.get(0)))))
                                .append("'>").append(escapeHtml(value)).append("</a>");
                    }
                    approvalNodeVariable.setValue(url.toString());
                    break;
                case "EvvavioAppFile":
                case "附件":
                    if (merge) {
                        for (Object obj : objList) {
                            // For attachments, tableColumn names the bean field holding the file
                            // id, and the href template is filled from the file record instead of
                            // the bean.
                            String id = JsonUtil.getStringValue(obj, tableColumn);
                            EvvavioAppFile evvavioAppFile = joyaFeignService.getById(id);
                            if (null != evvavioAppFile) {
                                String originalFilename = evvavioAppFile.getOriginalFilename();
                                url.append("<a href='").append(escapeHtml(StringTemplateUtil.getString(templateUrl, JsonUtil.toJSON(evvavioAppFile))))
                                        .append("'>").append(escapeHtml(originalFilename)).append("</a>;");
                            }
                        }
                        // No file found leaves the value empty.
                        url = new StringBuilder(url.substring(0, Math.max(url.length() - 1, 0)));
                    } else {
                        String id = JsonUtil.getStringValue(objList.get(0), tableColumn);
                        EvvavioAppFile evvavioAppFile = joyaFeignService.getById(id);
                        // An id with no file is skipped as in the merged case, leaving the value empty.
                        if (null != evvavioAppFile) {
                            url = new StringBuilder("<a href='" + escapeHtml(StringTemplateUtil.getString(templateUrl, JsonUtil.toJSON(evvavioAppFile)))
                                    + "'>" + escapeHtml(evvavioAppFile.getOriginalFilename()) + "</a>");
                        }
                    }
                    approvalNodeVariable.setValue(url.toString());
                    break;
                case "Text":
                case "TextArea":
                case "Integer":
                case "Date":
                case "文本":
                case "数值":
                case "时间":
                    StringBuilder columnValue = new StringBuilder();
                    if (merge) {
                        for (Object obj : objList) {
                            // Entries are joined with a full-width semicolon, and the last one is
                            // cut off below.
                            columnValue.append(StringTemplateUtil.getString(templateUrl, JsonUtil.toJSON(obj))).append("；");
                        }
                        columnValue = new StringBuilder(columnValue.substring(0, columnValue.length() - 1));
                    } else {
                        columnValue = new StringBuilder(StringTemplateUtil.getString(templateUrl, JsonUtil.toJSON(objList.get(0))));
                    }
                    approvalNodeVariable.setValue(columnValue.toString());
                    break;
                case "Fixed":
                case "固定值":
                    // The url is stored unescaped. The bean list only has to be non-empty.
                    approvalNodeVariable.setValue(templateUrl);
                    break;
                default:
                    break;
            }
            // Variables sharing a name overwrite each other in body, so the last one wins.
            body.put(nodeName, approvalNodeVariable);
        }
    }

    /**
     * Replaces the five characters that matter in HTML text and quoted attributes. For example,
     * "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Null is returned as null, which
     * StringBuilder.append writes out as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
