/*
 * A key pairing an attribute value with a zone. equals and hashCode both use the pair, so two
 * specifiers with the same attribute and zone act as one key in a hash map. attribute must be
 * non-null for these to work.
 */
package com.dravetro.synthesizer;

public class GroupTargetSpecifier {
		String attribute; // The value of this attribute - e.g. age bracket
		long zone; // for this unit - e.g. travel zone
		@Override
		public String toString() {
			return "G"+zone+" "+attribute;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof GroupTargetSpecifier) {
				GroupTargetSpecifier other = (GroupTargetSpecifier) obj;
				if (attribute.equals(other.attribute) && zone == other.zone) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	
		@Override
		public int hashCode() {
			// This combines the same two fields that equals compares, so equal keys always hash
			// alike.
			return 31 * attribute.hashCode() + Long.hashCode(zone);
		}
	
		GroupTargetSpecifier(String attributeName, long zoneId) {
			this.attribute = attributeName;
			this.zone = zoneId;
		}

	}
