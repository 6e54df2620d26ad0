/*
 * Every handler registered by install shares one instance, whose groups, statuses, extra fields
 * and contacts are copied from the backend's seed and held in memory. insert appends contacts
 * whose ids count on from the seed's size plus one. update changes fields of the stored objects in
 * place, so later selects and lookups see the changes. The synchronized handlers lock that
 * instance, so calls from different threads take turns over the shared list.
 */
package com.alnolor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the backend's contact messages (not the real server): contactGroup, contactSelect,
 * contactInfo, contactCallInfo, contactInsert and contactUpdate, over contacts kept in memory.
 * Seeded from backend.json: two groups, the second holding more contacts than one page of 50.
 */
public class ContactHandlers {
    private final JSONArray statuss = new JSONArray();
    private final JSONArray groups = new JSONArray();
    private final JSONArray extfields = new JSONArray();
    private final List<JSONObject> contacts = new ArrayList<>();
    private int nextId = 1;

    public static void install(BackendStub backend) {
        ContactHandlers c = new ContactHandlers(backend.seed());
        backend.on("contactGroup", (b, data) -> c.group());
        backend.on("contactSelect", (b, data) -> c.select(data));
        backend.on("contactInfo", (b, data) -> c.info());
        backend.on("contactCallInfo", (b, data) -> c.callInfo(data));
        backend.on("contactInsert", (b, data) -> c.insert(data));
        backend.on("contactUpdate", (b, data) -> c.update(data));
    }

    ContactHandlers(JSONObject seed) {
        statuss.addAll(seed.getJSONArray("statuss"));
        groups.addAll(seed.getJSONArray("groups"));
        extfields.addAll(seed.getJSONArray("extfields"));
        JSONArray list = seed.getJSONArray("contacts");
        for (int i = 0; i < list.size(); i++) {
            contacts.add(list.getJSONObject(i));
        }
        nextId = contacts.size() + 1;
    }

    private static JSONObject entry(String... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        o.put("createtime", "2024-01-01 08:00:00");
        return o;
    }

    private JSONObject add(String name, String phone, String company, String groupId, String statusId) {
        JSONObject c = entry("contact_id", String.valueOf(nextId++), "name", name, "phone", phone,
                "company", company, "group_id", groupId, "status_id", statusId);
        c.put("extfields", new JSONArray());
        contacts.add(c);
        return c;
    }

    private static String nameOf(JSONArray list, String idKey, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString(idKey).equals(id)) {
                return list.getJSONObject(i).getString("name");
            }
        }
        return "";
    }

    synchronized Object group() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject g = groups.getJSONObject(i);
            items.add(entry("groupid", g.getString("groupid"), "name", g.getString("name")));
        }
        JSONObject data = new JSONObject();
        data.put("items", items);
        return data;
    }

    private boolean matches(JSONObject c, JSONObject filter) {
        if (!filter.getString("group_id").equals(c.getString("group_id"))) {
            return false;
        }
        boolean called = c.getString("crtime") != null;
        if (filter.containsKey("is_called") && called != (filter.getIntValue("is_called") == 1)) {
            return false;
        }
        if (filter.containsKey("call_status") && c.getIntValue("crstatus") != filter.getIntValue("call_status")) {
            return false;
        }
        if (filter.containsKey("status_id") && !filter.getString("status_id").equals(c.getString("status_id"))) {
            return false;
        }
        return !filter.containsKey("classify") || filter.getString("classify").equals(c.getString("crclassify"));
    }

    synchronized Object select(JSONObject filter) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : contacts) {
            if (matches(c, filter)) {
                found.add(c);
            }
        }
        int size = filter.getIntValue("pagesize");
        int page = filter.getIntValue("pageindex");
        JSONArray entity = new JSONArray();
        for (int i = page * size; i < found.size() && i < (page + 1) * size; i++) {
            JSONObject c = found.get(i);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"contact_id", "name", "phone", "company", "crtime", "crclassify", "crremark"}) {
                row.put(key, c.getString(key) == null ? "" : c.getString(key));
            }
            row.put("status", nameOf(statuss, "statusid", c.getString("status_id")));
            row.put("crtype", c.getIntValue("crtype"));
            row.put("crstatus", c.getIntValue("crstatus"));
            entity.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("group_id", filter.getString("group_id"));
        data.put("totalcount", found.size());
        data.put("pageindex", page);
        data.put("totalpage", (found.size() + size - 1) / size);
        data.put("entity", entity);
        return data;
    }

    synchronized Object info() {
        JSONArray groupList = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject g = (JSONObject) groups.getJSONObject(i).clone();
            int count = 0;
            for (JSONObject c : contacts) {
                if (g.getString("groupid").equals(c.getString("group_id"))) {
                    count++;
                }
            }
            g.put("count", count);
            groupList.add(g);
        }
        JSONObject data = new JSONObject();
        data.put("company_id", "1");
        data.put("dept_id", "1");
        data.put("statuss", statuss);
        data.put("groups", groupList);
        data.put("extfields", extfields);
        return data;
    }

    private JSONObject find(String contactId, String phone) {
        for (JSONObject c : contacts) {
            if (c.getString("contact_id").equals(contactId) || c.getString("phone").equals(phone)) {
                return c;
            }
        }
        return null;
    }

    synchronized Object callInfo(JSONObject data) {
        JSONObject c = find(null, data.getString("phone"));
        if (c == null) {
            JSONObject none = new JSONObject();
            none.put("contact_id", "");
            none.put("phone", data.getString("phone"));
            return none;
        }
        JSONObject record = (JSONObject) c.clone();
        record.put("status", nameOf(statuss, "statusid", c.getString("status_id")));
        record.put("group", nameOf(groups, "groupid", c.getString("group_id")));
        return record;
    }

    synchronized Object insert(JSONObject data) {
        JSONArray items = data.getJSONArray("items");
        JSONArray ids = new JSONArray();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject c = add(item.getString("name"), item.getString("phone"), item.getString("company"),
                    item.getString("groupid"), item.getString("statusid"));
            for (String key : new String[]{"telephone", "address", "remark"}) {
                c.put(key, item.getString(key));
            }
            c.put("belong_id", item.getString("belongid"));
            if (item.getJSONArray("extfields") != null) {
                c.put("extfields", item.getJSONArray("extfields"));
            }
            ids.add(c.getString("contact_id"));
        }
        JSONObject reply = new JSONObject();
        reply.put("contact_ids", ids);
        return reply;
    }

    synchronized Object update(JSONObject data) throws BackendStub.Refused {
        JSONObject c = find(data.getString("contact_id"), null);
        if (c == null) {
            throw new BackendStub.Refused(1, "联系人不存在");
        }
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            c.put(item.getString("name"), item.getString("newVal"));
        }
        JSONArray values = data.getJSONArray("extfields");
        JSONArray stored = c.getJSONArray("extfields");
        for (int i = 0; values != null && i < values.size(); i++) {
            JSONObject value = values.getJSONObject(i);
            for (int j = 0; j < stored.size(); j++) {
                if (stored.getJSONObject(j).getString("extfield_id").equals(value.getString("extfield_id"))) {
                    stored.remove(j);
                    break;
                }
            }
            stored.add(value);
        }
        JSONObject reply = new JSONObject();
        reply.put("contact_id", c.getString("contact_id"));
        return reply;
    }
}
