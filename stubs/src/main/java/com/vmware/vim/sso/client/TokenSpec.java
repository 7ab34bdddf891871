/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

import java.io.Serializable;
import java.util.Set;

/** What a token request asks for: lifetime, renewal, delegation, confirmation, audience. */
public class TokenSpec implements Serializable {
   private static final long serialVersionUID = 1L;

   private final long tokenLifetime;
   private final boolean renewable;
   private final DelegationSpec delegationSpec;
   private final Confirmation confirmation;
   private final Set<String> audienceRestriction;

   private TokenSpec(Builder b) {
      this.tokenLifetime = b.tokenLifetime;
      this.renewable = b.renewable;
      this.delegationSpec = b.delegationSpec;
      this.confirmation = b.confirmation;
      this.audienceRestriction = b.audienceRestriction;
   }

   public long getTokenLifetime() {
      return tokenLifetime;
   }

   public boolean isRenewable() {
      return renewable;
   }

   public DelegationSpec getDelegationSpec() {
      return delegationSpec;
   }

   public Confirmation getConfirmation() {
      return confirmation;
   }

   public Set<String> getAudienceRestriction() {
      return audienceRestriction;
   }

   /** NONE asks for a bearer token; DEFAULT for a holder-of-key one when a key is configured. */
   public enum Confirmation {
      NONE, DEFAULT
   }

   public static class DelegationSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      private final boolean delegable;
      private final String actAsTokenXml;

      public DelegationSpec(boolean delegable) {
         this(null, delegable);
      }

      /** Asks for a token acting as the given token's subject. */
      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         this.delegable = delegable;
         this.actAsTokenXml = actAsToken == null ? null : actAsToken.toXml();
      }

      public boolean isDelegable() {
         return delegable;
      }

      /** The XML of the token acted as, or null. */
      public String getActAsTokenXml() {
         return actAsTokenXml;
      }
   }

   public static class Builder {
      private final long tokenLifetime;
      private boolean renewable;
      private DelegationSpec delegationSpec;
      private Confirmation confirmation = Confirmation.DEFAULT;
      private Set<String> audienceRestriction;

      public Builder(long tokenLifetimeSec) {
         this.tokenLifetime = tokenLifetimeSec;
      }

      public Builder renewable(boolean renewable) {
         this.renewable = renewable;
         return this;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         this.delegationSpec = delegationSpec;
         return this;
      }

      public Builder confirmation(Confirmation confirmation) {
         this.confirmation = confirmation;
         return this;
      }

      public Builder audienceRestriction(Set<String> audienceRestriction) {
         this.audienceRestriction = audienceRestriction;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }
}
