/*
 * Callback contract for group operations: onResponse reports which Action completed, together with
 * an int flag and a result object.
 */
package com.evberia.woyou.logic.group;

public interface GroupListener {

	enum Action {
		CreateGroup, 
		GetGroupList, 
		DeleteGroup, 
		SearchGroupList, 
		RemoveMember, 
		UpdateMemberInfo, 
		GetMemberList, 
		GetConfigInfo, 
		SubmitConfigInfo, 
		MemberJoinApply, 
		InviteMemberDeclined, 
		JoinGroupAccept, 
		JoinGroupDeclined, 
		QuitGroup, 
		GetMemberPresence, 
		ModifyNick, 
		InviteMember, 
		InviteAccept, 
		AssignMent;
	}
	
	void onResponse(Action action, int flag, Object obj);
}
