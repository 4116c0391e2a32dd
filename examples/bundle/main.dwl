input payload application/json
---
payload
