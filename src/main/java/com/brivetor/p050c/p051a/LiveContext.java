package com.brivetor.p050c.p051a;

// Placeholder so base Dialog compiles: the live-TV context, filled by a later issue.
public class LiveContext {
	public static class SetChStInfoCls {}
}
