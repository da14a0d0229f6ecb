/*
 * Looks up an Android resource ID at run time by reflecting over the app's generated R class, so
 * callers can name a resource type and field as strings.
 */
package com.renletro.emv;

import android.content.Context;

import com.renletro.log.LogUtil;

public class ResourceIdLoader {
	/** 
	 * 动态获取资源ID
	 */  
	public static int getResourceId(Context ctx, String name, String variableName){  
	    String packageName = ctx.getPackageName();  
	    LogUtil.debug(ResourceIdLoader.class,"packageName = " + packageName);  
	    LogUtil.debug(ResourceIdLoader.class,packageName + "." + name + "." + variableName);  
    try {
        Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
        
        int id = 0;  
        
        Class<?> target = null;  
        for (int i = 0; i< classes.length; i++){  
            // Nested classes are named like R$drawable, so the part after $ is compared with name.
            if (classes[i].getName().split("\\$")[1].equals(name)){  
                target = classes[i];  
                break;  
            }  
        }  
        
        if (target != null){  
            // The field is static, so the object passed to getInt is ignored. If no nested class
            // matches, id stays 0.
            id = target.getField(variableName).getInt(target);  
        }  
        return id;  
    } catch (Exception e) {
        LogUtil.info(ResourceIdLoader.class, "资源文件丢失，请确保R."+name+"."+variableName +"资源存在！");
        LogUtil.info(ResourceIdLoader.class, "sdk2.0.18版本以上扫码将尽量使用系统服务，请升级系统再试！");
        LogUtil.info(ResourceIdLoader.class, "如果使用sdk本地扫码服务，请确保sdk老版本中资源文件移植完全！");
        return 0;
    } 
	}  


}
